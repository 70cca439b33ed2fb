/*
 * Builds a composite key from an EsUser: the first eight characters of its NAS id plus its outer
 * and inner VLAN strings. The key can be flattened into a string-keyed map. equals and hashCode
 * both read only these three fields, so keys built from matching users collapse to one entry in a
 * hash map.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EsVlanKey {
    String pop;
    String outVlan;
    String inVlan;

    public EsVlanKey(EsUser user) {
        // StringUtils.substring is null-safe: a null NAS id gives a null pop, and a shorter one is
        // kept whole. For example, "ABCDEFGHIJ" gives "ABCDEFGH".
        this.pop = StringUtils.substring(user.getNasid(), 0, 8);
        this.outVlan = user.getOutVlan();
        this.inVlan = user.getInVlan();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("pop", pop);
        // These map keys are lowercase, unlike the field names that toString prints.
        map.put("outvlan", outVlan);
        map.put("invlan", inVlan);
        return map;
    }


    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof EsVlanKey)) {
            return false;
        } else {
            EsVlanKey other = (EsVlanKey) obj;
            return StringUtils.equals(pop, other.getPop()) && StringUtils.equals(outVlan, other.getOutVlan())
                    && StringUtils.equals(inVlan, other.getInVlan());
        }
    }

    @Override
    public int hashCode() {
        // Null fields concatenate as "null", so this cannot throw, and equal keys always produce
        // equal text and hash.
        return (pop + outVlan + inVlan).hashCode();
    }

    @Override
    public String toString() {
        return "{pop:" + pop + ",outVlan:" + outVlan + ",inVlan:" + inVlan + "}";
    }


    public String getPop() {
        return pop;
    }

    public String getOutVlan() {
        return outVlan;
    }

    public String getInVlan() {
        return inVlan;
    }

    /**
     * The setters change the hash, so a key must not be altered while stored in a hash collection.
     */
    public void setPop(String pop) {
        this.pop = pop;
    }

    public void setOutVlan(String outVlan) {
        this.outVlan = outVlan;
    }

    public void setInVlan(String inVlan) {
        this.inVlan = inVlan;
    }
}
