/*
 * Keeps a periodic channel request going for the channel entered, and spaces out level reports.
 * One ChannelHandler holds all the state. Message 0 sends the InTheChannel request, and a
 * successful response queues the next message 0 after the interval the server returned. Message 1
 * sends the latest pending level. ForegroundMonitor callbacks cancel the heartbeat on background
 * and restore it on foreground, and leaveChannel stops it and tells the server.
 */
package com.dranoto.sdk.channel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dranoto.sdk.App;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.ForegroundMonitor;
import com.dranoto.sdk.util.LogUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 채널링을 관리한다.
 *
 */
public class TrackingImp extends TrackingManager.TrackingBase implements ForegroundMonitor.ForegroundListener {

    /**
     * Null until the first enterChannel, and levelUp is ignored until then. The no-argument
     * Handler constructor binds it to the looper of the thread that first enters a channel.
     */
    private ChannelHandler channelHandler;

    TrackingImp() {

    }

    /**
     * Restores the heartbeat from the last interval the server gave.
     */
    @Override
    public void onForeground() {
        if (channelHandler != null) {
            channelHandler.rescheduleHeartbeat();
        }
    }

    /**
     * Drops only the pending heartbeat, so no request goes out in the background; queued level
     * messages stay.
     */
    @Override
    public void onBackground() {
        if (channelHandler != null) {
            channelHandler.cancelHeartbeat();
        }
    }

    @Override
    void enterChannel(String uniqueId) {
        ForegroundMonitor.getInstance(App.getInstance()).addListener(this);

        // There is one handler per tracker. Later calls pass the new id to setChannel on the
        // existing request and drop its pending heartbeat, so one chain goes on.
        if (channelHandler == null) {
            channelHandler = new ChannelHandler(uniqueId);
        } else {
            channelHandler.updateChannel(uniqueId);
            channelHandler.cancelHeartbeat();
        }
        // The first request goes out at once, and its response sets the interval for the next one.
        channelHandler.sendEmptyMessage(0);
    }

    @Override
    void leaveChannel() {
        if (channelHandler != null) {
            // Pending heartbeats are removed and the interval is reset, so a return to the
            // foreground schedules none. Level messages and the handler stay, so enterChannel can
            // reuse it.
            channelHandler.removeMessages(0);
            channelHandler.delaySeconds = 0;
        }
        // Passes no listener, so the result of the leave request is not checked here.
        new LeaveChannel().execute(null);
        LogUtil.forceDebug("TrackingImp", "leave channel");
    }

    @Override
    void levelUp(int level) {
        if (channelHandler == null) {
            LogUtil.forceDebug("TrackingImp", "ignore level up, enterChannel was not called.");
            return;
        }
        channelHandler.scheduleLevelUpdate(level);
    }

    private static final class ChannelHandler extends Handler {

        /**
         * Last interval from the server. A positive value means that many seconds, -1 means
         * defaultDelay, and 0 or another negative value means no heartbeat.
         */
        private int delaySeconds;

        private InTheChannel inTheChannel;
        /**
         * Fallback interval, fixed for each handler: nextInt(240) gives 0 to 239, plus 180, so 180
         * to 419 seconds.
         */
        private int defaultDelay = new Random().nextInt(4 * 60) + 3 * 60;
        /**
         * Holds the last level passed to scheduleLevelUpdate, not the highest one, and is reset to
         * 0 once that level is sent.
         */
        private int pendingLevel;
        private int sentLevel;
        /**
         * Uptime in milliseconds when a level was last scheduled; it starts at 0.
         */
        private long lastTick;
        private Request.OnRequestListener<InTheChannel> listener;
        private UserData userData;

        private ChannelHandler(String uniqueId) {
            inTheChannel = new InTheChannel(uniqueId);
            listener = new Request.OnRequestListener<InTheChannel>() {
                @Override
                public void onSuccess(InTheChannel request) {
                    handleSuccess(request);
                }
                @Override
                public void onFailure(InTheChannel request) {
                    handleError(request);
                }
                public void handleSuccess(InTheChannel request) {
                    if (request.isSuccess()) {
                        PangSdk.getInstance().log("in the channel [next="+request.getData().getNextsec()+"sec]");
                        scheduleHeartbeat(request.getData().getNextsec());
                    } else {
                        PangSdk.getInstance().log("in the channel error [code=" + request.getResult() + ", msg=" + request.getMessage() + "]");
                    }
                }
                public void handleError(InTheChannel request) {
                    PangSdk.getInstance().log("in the channel error [code=" + request.getResult() + ", msg=" + request.getMessage() + "]");
                }
            };
        }

        private void updateChannel(String uniqueId) {
            inTheChannel.setChannel(uniqueId);
        }

        /**
         * The interval is stored even when nothing is queued, so rescheduleHeartbeat can replay
         * it. For example, 60 queues message 0 in 60000 ms, -1 uses defaultDelay, and 0 or any
         * other negative value queues nothing.
         */
        private void scheduleHeartbeat(int seconds) {
            delaySeconds = seconds;
            if (seconds > 0) {
                sendMessageDelayed(obtainMessage(0), seconds * 1000);
            } else if (seconds == -1) {
                sendMessageDelayed(obtainMessage(0), defaultDelay * 1000);
            }
        }

        private void cancelHeartbeat() {
            removeMessages(0);
        }

        /**
         * Before any server response and after leaveChannel, delaySeconds is 0, so returning to the
         * foreground then schedules nothing.
         */
        private void rescheduleHeartbeat() {
            scheduleHeartbeat(delaySeconds);
        }

        private void scheduleLevelUpdate(int level) {
            pendingLevel = level;
            long delay = 0;
            // Levels go out a third of the heartbeat interval apart: 60 seconds gives 20000 ms,
            // less the time since the last level was scheduled. With no interval yet, it goes out
            // at once.
            if (delaySeconds > 0) {
                delay = delaySeconds * 1000 / 3;
            } else if (delaySeconds == -1) {
                delay = defaultDelay * 1000 / 3;
            }
            Message msg = obtainMessage(1);
            long handleTime = SystemClock.uptimeMillis();
            // On the first call lastTick is 0, so passedTime is the whole uptime. The first level
            // therefore goes out at once unless the device has been up for less than the delay.
            long passedTime = handleTime - lastTick;
            long leftTime = delay - passedTime;
            // A negative remainder means the spacing has already passed, so the delay is clamped
            // to 0.
            delay = leftTime >= 0 ? leftTime : 0;
            lastTick = handleTime;
            sendMessageDelayed(msg, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Only the listener's success path queues the next heartbeat. A failure or an
                    // error result ends the chain until enterChannel runs again, or until a
                    // foreground return finds a nonzero interval.
                    inTheChannel.execute(listener);
                    break;
                case 1:
                    // Several level-ups queued before this runs collapse into the last one set. A
                    // level not above sentLevel is dropped, for example 3 after 5 was sent.
                    if (pendingLevel > sentLevel) {
                        if (userData == null) {
                            try {
                                new UserData(new JSONObject().put("level", pendingLevel).toString()).execute(null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // When building the JSON fails, sentLevel stays unchanged and
                                // other queued level messages are kept.
                                break;
                            }
                        }
                        sentLevel = pendingLevel;
                        pendingLevel = 0;
                    }
                    // Other queued level messages are removed because pendingLevel has already
                    // been handled here.
                    removeMessages(1);
                    break;
            }
        }
    }
}
