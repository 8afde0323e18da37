/*
 * Configures a TypeUtils and prints the source fragments it generates for the reflected generic
 * types of PersonService.save. All setters run before any generation call, so the printed text
 * uses that DAO package, converter variable and helper prefixes. Parameter names are paired by
 * index with getGenericParameterTypes in a LinkedHashMap, whose insertion order formateParam walks
 * along with the method's parameters.
 */
package example;

import gu.rpc.thrift.TargetType;
import gu.rpc.thrift.TypeUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Prints the source text that a code-generation template would get from TypeUtils. */
public class TypeUtilsExample {

    public static class Person {
    }

    public interface PersonService {
        @TargetType(Date.class)
        Long save(@TargetType(Date.class) Long at, @TargetType(Date.class) List<Long> times, ByteBuffer photo, List<Person> persons);
    }

    public static void main(String[] args) throws Exception {
        TypeUtils typeUtils = new TypeUtils();
        typeUtils.setPackagePrefixOfDao("example");
        typeUtils.setConvertVar("$bean$_CONVERTER");
        typeUtils.setToBytesMethodPrefix("toBytes");
        typeUtils.setToBufferMethodPrefix("toBuffer");
        typeUtils.setToLongMethodPrefix("toLong");
        typeUtils.setToDateMethodPrefix("toDate");
        typeUtils.setCheckNotNullElementPrefix("checkNotNullElement");

        // getMethod needs erased classes, so both List parameters are looked up as List.class.
        Method save = PersonService.class.getMethod("save", Long.class, List.class, ByteBuffer.class, List.class);
        // Index 3 is persons; the generic type keeps the Person argument that List.class loses.
        Type persons = save.getGenericParameterTypes()[3];
        System.out.println("asJavaType:         " + typeUtils.asJavaType(persons, "net.thrift"));
        System.out.println("castStatement:      " + typeUtils.castStatement(persons, "persons", false));
        // Long.class is passed as the declared return type; the method-level TargetType decides
        // what replaces it.
        System.out.println("returnTypeOfMethod: " + typeUtils.asJavaType(typeUtils.returnTypeOfMethod(save, Long.class)));

        LinkedHashMap<String, Type> signature = new LinkedHashMap<String, Type>();
        String[] names = { "at", "times", "photo", "persons" };
        for (int i = 0; i < names.length; i++) {
            signature.put(names[i], save.getGenericParameterTypes()[i]);
        }
        Map<String, Object> options = new LinkedHashMap<String, Object>();
        options.put("withType", true);
        options.put("withName", true);
        options.put("toRight", true);
        options.put("separator", ", ");
        System.out.println("formateParam:       " + typeUtils.formateParam(save, signature, options));
    }
}
