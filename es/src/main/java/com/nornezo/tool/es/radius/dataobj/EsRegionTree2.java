/*
 * Aggregates search hits into a four-level region tree, with nodes keyed by region name and each
 * node's key naming its level, "region1" to "region4". build finds or creates the path for a
 * user's four region names. It adds the hit's source to the leaf's stat and to a per-vlan stat
 * held on the node build is called on, which also indexes new leaves by name. lookup reads nodes
 * back, and toMap renders a single node.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.SearchHit;

@Data
public class EsRegionTree2 {

    String key ="0";
    String name = "0";
    Map<String,EsRegionTree2> next = Maps.newHashMap();
    // left out of toString: a child printing its parent would print itself again
    @ToString.Exclude
    EsRegionTree2 parent;

    /**
     * Only build fills this, and only on the node it is called on. A later leaf with the same
     * region4 name under another path replaces the earlier entry.
     */
    Map<String,EsRegionTree2> leafNodes = Maps.newHashMap();
    EsRegionStat stat = new EsRegionStat();
    Map<EsVlanKey, EsVlanStat> vlans = Maps.newHashMap();

    /**
     * Caches toMap's result, so the first result is returned on every later call.
     */
    Map<String,Object> map = null;

    public EsRegionTree2(String key,String name,EsRegionTree2 parent) {
        this.key = key;
        this.name = name;
        this.parent = parent;
    }

    public static EsRegionTree2 createRoot(){
        // The key "root" makes toMap return an empty map for the root.
        return new EsRegionTree2("root","0",null);
    }

    //按用户的四级区域插入节点并累计统计
    public EsRegionTree2 build(SearchHit hit, EsUser user){
        // Each level is reused when present and created otherwise. Every call then adds the hit's
        // source to the level-4 node's stat, then returns this so calls can chain.
        EsRegionTree2 region1 = this.next(user.getRegion1());
        if(region1 == null){
            region1 = new EsRegionTree2("region1",user.getRegion1(),this);
            next.put(user.getRegion1(),region1);
        }
        EsRegionTree2 region2 = region1.next(user.getRegion2());
        if(region2 == null){
            region2 = new EsRegionTree2("region2",user.getRegion2(),region1);
            region1.put(user.getRegion2(),region2);
        }
        EsRegionTree2 region3 = region2.next(user.getRegion3());
        if(region3 == null){
            region3 = new EsRegionTree2("region3",user.getRegion3(),region2);
            region2.put(user.getRegion3(),region3);
        }
        EsRegionTree2 region4 = region3.next(user.getRegion4());
        if(region4 == null){
            region4 = new EsRegionTree2("region4",user.getRegion4(),region3);
            region3.put(user.getRegion4(),region4);
            // Indexed only when the leaf is first created.
            leafNodes.put(user.getRegion4(),region4);
        }
        //统计
        region4.getStat().addStat(hit.getSource());
        //统计vlan
        this.putVlan(user,hit);

        return this;
    }

    public boolean hasNext(String name){
        return next.containsKey(name);
    }

    public EsRegionTree2 next(String name){
        return next.get(name);
    }

    public EsRegionTree2 put(String name, EsRegionTree2 region){
        // Returns the node previously stored under that name, or null.
        return next.put(name,region);
    }

    /**
     * Returns null at the first level that is missing.
     */
    public EsRegionTree2 lookup(String region1Name, String region2Name, String region3Name, String region4Name){

        EsRegionTree2 region1 = this.next(region1Name);
        if(region1==null){
            return null;
        }
        EsRegionTree2 region2 = region1.next(region2Name);
        if(region2==null){
            return null;
        }
        EsRegionTree2 region3 = region2.next(region3Name);
        if(region3==null){
            return null;
        }
        return region3.next(region4Name);
    }

    public EsRegionTree2 lookup(String region4Name){
        return leafNodes.get(region4Name);
    }

    /**
     * Every node except the root yields {key: name}. A node without children also gets its stat
     * entries merged in, so a leaf named X yields "region4" mapped to X plus the stat fields.
     */
    public Map<String,Object> toMap(){
        if(map!=null){
            return map;
        }
        map = Maps.newHashMap();
        if(StringUtils.equals(key,"root")){
            return map;
        }
        map.put(key,name);
        if(next.isEmpty()){
            map.putAll(stat.toMap());
        }
        return map;
    }

    public void putVlan(EsUser user, SearchHit hit){
        // One EsVlanStat exists per distinct key built from the user, created on first use.
        EsVlanKey key = new EsVlanKey(user);
        EsVlanStat vlanStat = vlans.get(key);
        if(vlanStat==null){
            vlanStat = new EsVlanStat(user);
            vlans.put(key,vlanStat);
        }

        EsRegionStat stat = vlanStat.getStat();
        stat.addStat(hit.getSource());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null){
            return false;
        }
        if(!(obj instanceof EsRegionTree2)){
            return false;
        }
        return StringUtils.equals(name, ((EsRegionTree2) obj).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
