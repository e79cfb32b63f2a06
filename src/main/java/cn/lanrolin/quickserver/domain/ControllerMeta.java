package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.controller.RequestMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller实例信息
 * */
public class ControllerMeta {
    /**地址匹配模板*/
    public String mappingUrl;
    /**请求方法*/
    public List<RequestMethod> requestMethodList = new ArrayList<>();
    /**动态路由正则匹配*/
    public String antPatternUrl;
    /**方法信息*/
    public Method method;
    /**实例信息*/
    public Object instance;
}
