package com.u8.sdk;

/**
 * Stand-in for the U8 host's PayParams: what the game fills in for one purchase.
 */
public class PayParams {

    public String gameId;

    /**
     * Whole currency units; the channel pays nothing for 0 or less.
     */
    private int price;
    private String roleId;
    private String roleName;
    private String productId;
    private String serverId;
    private String serverName;
    private String googleId;
    private String onestoreID;
    private String adbrixID;

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getOnestoreID() {
        return onestoreID;
    }

    public void setOnestoreID(String onestoreID) {
        this.onestoreID = onestoreID;
    }

    public String getAdbrixID() {
        return adbrixID;
    }

    public void setAdbrixID(String adbrixID) {
        this.adbrixID = adbrixID;
    }
}
