/*
 * Splits delimited strings into lists or maps with Guava's Splitter and converts string lists to
 * numbers. Null or empty input yields null rather than an empty result.
 */
package com.nornezo.tool.common.util;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SplitUtil {

    public static List<String> splitToList(String s, String separator) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        // Parts are trimmed and blank ones dropped, so " a, ,b" split on "," gives [a, b].
        return Splitter.on(separator).trimResults().omitEmptyStrings().splitToList(s);
    }

    public static Map<String, String> splitToMap(String s, String firstSeparator, String secondSeparator) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        // Keys and values are not trimmed, and a duplicate key or an entry without exactly one
        // key-value separator makes Splitter throw IllegalArgumentException, as with "a=1,a=2".
        return Splitter.on(firstSeparator).withKeyValueSeparator(secondSeparator).split(s);
    }

    public static List<Long> ofLong(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // Lists.transform returns a lazy view, so each element is converted again on every access
        // and later changes to the source list show through; unparseable text becomes 0, so "x"
        // gives 0L.
        List<Long> ofList = Lists.transform(list, new Function<String, Long>() {
            @Override
            public Long apply(String input) {
                return NumberUtils.toLong(input);
            }
        });
        return ofList;
    }

    public static List<Integer> ofInt(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // Same lazy view as ofLong; non-numeric text and values outside int range, such as
        // "3000000000", give 0.
        List<Integer> ofList = Lists.transform(list, new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return NumberUtils.toInt(input);
            }
        });
        return ofList;
    }
}
