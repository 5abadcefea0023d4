/*
 * Holds an immutable snapshot of server selection, produced by ServerRepository.getServerData with
 * stored values or defaults. The live flag and the chosen server URL are separate fields that
 * nothing here checks against each other.
 */
package com.lanvaria.tornv2301860.models;

public class ServerModel {

    private final boolean is_live_server;
    private final String chosen_server;
    private final String server_list;
    private final String server_pass;


    public ServerModel(boolean is_live_server,
                       String chosen_server,
                       String server_list,
                       String server_pass) {
        this.is_live_server = is_live_server;
        this.chosen_server = chosen_server;
        this.server_list = server_list;
        this.server_pass = server_pass;
    }

    public String getChosenServer() {
        return chosen_server;
    }

    public String getServerList() {
        return server_list;
    }

    public boolean isLiveServer() {
        return is_live_server;
    }

    /**
     * Returns "" when no pass was stored, because the repository supplies that default.
     */
    public String getServerPass() { return server_pass; }



}
