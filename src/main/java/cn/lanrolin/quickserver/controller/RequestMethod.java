/*
 * Enumerates the HTTP methods a controller mapping may list.
 */
package cn.lanrolin.quickserver.controller;

/**请求方法*/
public enum RequestMethod {
    GET,HEAD,POST,PUT,PATCH,DELETE,OPTIONS,TRACE
}
