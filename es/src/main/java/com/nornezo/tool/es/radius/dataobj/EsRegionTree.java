/*
 * Builds a tree of named regions in which each node holds its id, parent id and level, and keys
 * its children by name. A tree is assembled in one of two ways. In the first, flat rows are turned
 * into nodes by build, grouped by the caller into per-parent child maps, and linked from the root
 * down with loopNode. In the second, nodes are added one at a time with put, or through the
 * four-level lookup, which creates the first missing level it meets. Equality and hashing use only
 * the name.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.radius.EsRegionKey;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class EsRegionTree {

    long id = 0;
    String name = "根节点";

    long level = 0;
    long parentId = -1;

    /**
     * Children are keyed by name, so putting a second child with the same name replaces the first.
     */
    Map<String,EsRegionTree> child = Maps.newHashMap();


    /**
     * The child's level is the parent's level plus one, so a parent at level 2 gives a child at
     * level 3.
     */
    public EsRegionTree(long id, String name, EsRegionTree parent) {
        this(id,name,parent.getId(),parent.getLevel()+1);
    }

    public EsRegionTree(long id, String name, long parentId, long level) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.level = level;
    }

    public static EsRegionTree createRoot(){
        return new EsRegionTree(0,"根节点",-1,0);
    }

    /**
     * Links depth first, so all descendants are attached before the parent takes its map. A node
     * with no entry in childMap keeps its current child map. Rows whose parent id is 0 end up
     * under the root.
     */
    public static void loopNode(EsRegionTree parent, Map<Long,Map<String,EsRegionTree>> childMap){

        if(!childMap.containsKey(parent.getId())){
            return ;
        }
        // The node takes this exact map from childMap as its own child map.
        Map<String,EsRegionTree> child = childMap.get(parent.getId());
        for(EsRegionTree item: child.values()){
            loopNode(item,childMap);
        }
        parent.setChild(child);
    }

    /**
     * Concatenating with "" turns a missing key into "null", which toLong maps to 0. The name
     * value must be a String or absent.
     */
    public static EsRegionTree build(Map<String,Object>map){
        long id = NumberUtils.toLong(map.get("id")+"");
        String name = (String)map.get("name");
        long parentId = NumberUtils.toLong(map.get("parent_id")+"");
        long level = NumberUtils.toLong(map.get("level")+"");
        return new EsRegionTree(id,name,parentId,level);
    }

    public EsRegionTree put(long id, String name){
        EsRegionTree region = new EsRegionTree(id,name,this);
        this.put(region);
        return region;
    }

    public EsRegionTree put(EsRegionTree region){
        child.put(region.getName(),region);
        return this;
    }

    public EsRegionTree next(String name){
        return child.get(name);
    }

    /**
     * Walks the region1 to region4 names in turn. At the first missing level it adds a node with
     * id 0 and returns it without going deeper, so a wholly unknown key returns a new level-1
     * node.
     */
    public EsRegionTree lookup(EsRegionKey regionKey){

        EsRegionTree region1 = this.next(regionKey.getRegion1());
        if(region1==null){
            // Parent id 0 and level 1 match the root made by createRoot.
            EsRegionTree region = new EsRegionTree(0,regionKey.getRegion1(),0,1);
            this.put(region);
            return region;
        }
        EsRegionTree region2 = region1.next(regionKey.getRegion2());
        if(region2==null){
            EsRegionTree region  = new EsRegionTree(0,regionKey.getRegion2(),region1);
            region1.put(region);
            return region;
        }
        EsRegionTree region3 = region2.next(regionKey.getRegion3());
        if(region3==null){
            EsRegionTree region  = new EsRegionTree(0,regionKey.getRegion3(),region2);
            region2.put(region);
            return region;
        }
        EsRegionTree region4 = region3.next(regionKey.getRegion4());
        if(region4==null){
            EsRegionTree region  = new EsRegionTree(0,regionKey.getRegion4(),region3);
            region3.put(region);
            return region;
        }
        return region4;
    }

    /**
     * Scans only the direct children. It returns null when none has this id, and the first match
     * in hash order when ids repeat, as they do for nodes that lookup creates with id 0.
     */
    public EsRegionTree lookup(long regionId){
        for(Map.Entry<String,EsRegionTree> item: child.entrySet()){
            if(item.getValue().getId()==regionId){
                return item.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null){
            return false;
        }
        if(!(obj instanceof EsRegionTree)){
            return false;
        }
        return StringUtils.equals(name, ((EsRegionTree) obj).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
