/*
 * Matches a URL against an Ant-style pattern using one shared Spring AntPathMatcher, passing the
 * pattern first as Spring expects.
 */
package cn.lanrolin.quickserver.util;

import org.springframework.util.AntPathMatcher;

public class AntPathMatcherUtil {
    private static AntPathMatcher antPathMatcher = new AntPathMatcher();

    public static boolean match(String url,String pattern){
        return antPathMatcher.match(pattern,url);
    }
}
