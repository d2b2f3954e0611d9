package com.quavinia.base.bean;

import java.io.Serializable;

/**
 * Which player the backend asks for: "exo", "ijk", or anything else for the system player.
 */
public class PlayerStrategyData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String player;

    public String getPlayer() {
        return player;
    }

    public String getVersion() {
        return version;
    }
}
