/*
 * Holds one flat row of a region path with a user count and quality figures. Both build factories
 * fill only region4 and userNum, taken from a terms bucket's key and doc count or passed in
 * directly. of then copies the four region names from a user.
 */
package com.nornezo.tool.es.radius.dataobj;

import lombok.Data;

import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;

@Data
public class EsRegionView {

    String region1;
    String region2;
    String region3;
    String region4;

    long userNum;
    long avgTime;
    double   lostPercent;

    public static EsRegionView build(StringTerms.Bucket buckey){
        EsRegionView view = new EsRegionView();
        view.setRegion4(buckey.getKeyAsString());
        view.setUserNum(buckey.getDocCount());
        return view;
    }

    public static EsRegionView build(String region4, long userNum){
        EsRegionView view = new EsRegionView();
        view.setRegion4(region4);
        view.setUserNum(userNum);
        return view;
    }

    public EsRegionView of(EsUser user){
        // A null user leaves the view unchanged.
        if(user==null){
            return this;
        }
        this.region1 = user.getRegion1();
        this.region2 = user.getRegion2();
        this.region3 = user.getRegion3();
        this.region4 = user.getRegion4();
        return this;
    }
}
