package gu.rpc.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义参数或方法返回值在本地的目标类型，如将thrift的Long替换为Date<br>
 * {@link TypeUtils}以简单类名与{@link #AUTHENTICATION}识别此注解。
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface TargetType {

    /** 认证标识 */
    String AUTHENTICATION = "gu";

    /** 目标类型 */
    Class<?> value();
}
