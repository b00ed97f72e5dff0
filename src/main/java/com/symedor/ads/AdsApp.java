/*
 * Holds one advertised app as shown in the ad block: its name, description, cost, icon, pack and
 * the URL the block opens. Being Serializable, it can travel inside an Intent or Bundle. All
 * fields are set once in the constructor.
 */
package com.symedor.ads;

import java.io.Serializable;
import java.math.BigDecimal;

public class AdsApp implements Serializable {
    private String name;
    private String description;
    private BigDecimal cost;
    private String icon;
    private String pack;
    private String url;

    public AdsApp(String name, String description, BigDecimal cost, String icon, String pack, String url) {
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.icon = icon;
        this.pack = pack;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getPack() {
        return pack;
    }

    public String getUrl() {
        return url;
    }
}
