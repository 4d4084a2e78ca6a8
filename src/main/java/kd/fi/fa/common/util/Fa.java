package kd.fi.fa.common.util;

/**
 * 字段名拼接的小工具。
 */
public class Fa {

    /**
     * 用分隔符连接各部分, 如 join(",", "id", "org") 得到 "id,org"。
     */
    public static String join(String sep, String... parts) {
        return String.join(sep, parts);
    }

    /**
     * 用逗号连接查询字段, 如 comma("realcard", "assetbook") 得到 "realcard,assetbook"。
     */
    public static String comma(String... parts) {
        return join(",", parts);
    }

    /**
     * 用点连接属性路径, 如 dot("depreuse", "taxdepre") 得到 "depreuse.taxdepre"。
     */
    public static String dot(String... parts) {
        return join(".", parts);
    }

    /**
     * 异常的堆栈信息文本
     */
    public static String fetchStackTrace(Throwable e) {
        return ThrowableHelper.toString(e);
    }

    /**
     * 引用字段的id属性名, 如 id("org") 得到 "org_id"。
     */
    public static String id(String field) {
        return field + "_id";
    }
}
