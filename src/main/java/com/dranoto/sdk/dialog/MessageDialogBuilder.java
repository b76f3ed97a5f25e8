package com.dranoto.sdk.dialog;

import android.content.DialogInterface;

/**
 * These are the shared setters, so initLocalizedDialog can fill either dialog class. The methods
 * do not use T.
 */
interface MessageDialogBuilder<T> {
    /**
     * Interface fields are implicitly static final. Both dialog classes look up and add under this
     * one tag.
     */
    String tag = MessageDialogBuilder.class.getName();

    /**
     * 버튼 클릭 리스너를 추가 한다.
     * 파라메터로 반환되는 dialog는 {@link android.app.AlertDialog} 형태를 가진다.
     * @param listener 클릭 리스너
     */
    MessageDialogBuilder withListener(DialogInterface.OnClickListener listener);

    /**
     * 네가이브 버튼의 텍스트를 설정한다.
     */
    MessageDialogBuilder withNegativeText(String text);

    /**
     * 포지티브 버튼의 텍스트을 설정한다.
     */
    MessageDialogBuilder withPositiveText(String text);

    /**
     * 메세지를 설정한다.
     */
    MessageDialogBuilder withMessage(String text);

    /**
     * 타이틀 영역의 텍스를 설정한다.
     */
    MessageDialogBuilder withTitle(String text);
}
