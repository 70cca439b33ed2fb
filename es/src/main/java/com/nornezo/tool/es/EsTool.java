/*
 * Static helpers for the Elasticsearch code: building JSON from maps and term aggregations,
 * rounding and range checks, hit checks, sleeping, reading classpath resources, and splitting
 * delimited strings into values or key/value pairs.
 */
package com.nornezo.tool.es;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;

public class EsTool {

	private static ClassLoader classLoader = EsTool.class.getClassLoader();

	public static String toJson(Map<String, Object> map) throws IOException {
		// A null or empty map yields an empty string, not "{}".
		if (MapUtils.isEmpty(map))
			return "";
		XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			builder.field(e.getKey(), e.getValue());
		}
		builder = builder.endObject();
		return builder.string();
	}

	/**
	 * Any exception while building the JSON yields an empty string, the same as a null input.
	 */
	public static String toJson(StringTerms datas) {
		if (datas == null)
			return "";
		XContentBuilder contentBuilder = null;
		try {
			contentBuilder = XContentFactory.jsonBuilder();
			contentBuilder.startObject();
			datas.toXContent(contentBuilder, StringTerms.EMPTY_PARAMS);
			contentBuilder.endObject();
			contentBuilder.close();
			return contentBuilder.string();
		} catch (Exception e) {
		} finally {
			if (contentBuilder != null)
				contentBuilder.close();
		}

		return "";
	}

	public static double formatDouble(double d) {
		// valueOf takes the double's shortest decimal form and HALF_UP rounds it to the nearest
		// hundredth, so 0.1 stays 0.1, 0.1 + 0.2 gives 0.3 and 1.235 gives 1.24.
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Both ends are excluded, so 0 and 100 are invalid.
	 */
	public static boolean isValidAvgtime(double avgtime) {
		return avgtime > 0 && avgtime < 100;
	}

	/**
	 * True only when the response holds at least one hit.
	 */
	public static boolean exist(SearchResponse resp) {
		return (resp != null && resp.getHits() != null && resp.getHits().getHits() != null && resp.getHits().getHits().length > 0);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String readFileToString(String filename) throws IOException {
		// The name is resolved from the class loader's resource root and decoded as UTF-8.
		try (InputStream in = classLoader.getResourceAsStream(filename)) {
			return IOUtils.toString(in, Charsets.toCharset("UTF-8"));
		}
	}

	/**
	 * Pieces are trimmed, empty middle pieces are kept, and a trailing delimiter adds nothing: "a,
	 * b,,c," split on ',' gives [a, b, "", c], and null gives an empty list.
	 */
	public static List<String> split(String s, char delim) {
		int off = 0, next = 0;
		List<String> list = new ArrayList<String>();
		if (s == null)
			return list;

		while ((next = s.indexOf(delim, off)) != -1) {
			list.add(s.substring(off, next).trim());
			off = next + 1;
		}
		if (off < s.length()) {
			list.add(s.substring(off, s.length()).trim());
		}
		return list;
	}

	/**
	 * Each piece splits at its first delimPair, and pieces without it are skipped: "k1=v1; bad;
	 * k2=a=b" with ';' and '=' gives (k1,v1) and (k2,a=b).
	 */
	public static List<Pair<String, String>> split(String s, char delim, char delimPair) {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		List<String> tempList = split(s, delim);
		int off = 0;
		String left = null, right = null;
		for (String str : tempList) {
			off = str.indexOf(delimPair);
			if (off == -1) {
				continue;
			} else {
				left = str.substring(0, off).trim();
				right = str.substring(off + 1, str.length()).trim();
				list.add(Pair.of(left, right));
			}
		}
		return list;
	}

	public static void main(String[] args) {
		try {
			System.out.println(EsTool.readFileToString("es.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
