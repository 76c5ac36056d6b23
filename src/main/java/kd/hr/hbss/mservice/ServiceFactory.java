/*
 * Maps service names to shared service instances created once when the class loads, and returns
 * the instance for a name or null for an unknown name.
 */
package kd.hr.hbss.mservice;

import java.util.Map;

/**
 * 微服务工厂：按服务名返回其唯一实现实例
 */
public class ServiceFactory {

    /**
     * Map.of builds an immutable map, and its get throws NullPointerException for a null name.
     */
    private static final Map<String, Object> SERVICES = Map.of(
        "IHBSSService", new HBSSService(),
        "IHBSSPermService", new HBSSPermService(),
        "IHBSSDataPermissionService", new HBSSDataPermissionService(),
        "IHBSSInitService", new HBSSInitService(),
        "IHBSSStrategyService", new HBSSStrategyService());

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
