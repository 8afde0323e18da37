/*
 * Builds Java source text for code generation from reflected Thrift-side types: type names with
 * package rewriting, conversion call expressions for values that hold DAO, ByteBuffer, Date or
 * Long types, and formatted parameter lists. Every setting lives in a per-thread ThreadLocal, so
 * the setters must run on the same thread that later renders types or statements. isDao stores the
 * class it matched in daoType, and castStatementOfDao reads that value straight after its own
 * checks, so the order of those calls matters. Annotations carrying a target type let Long slots
 * in a signature or return type be replaced by a Date type before rendering.
 */
package gu.rpc.thrift;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 由于Java类型擦拭，在代码生成与运行中，只能处理非泛型类型，否则需要进行类型推导
 * 
 * 
 */
public class TypeUtils {

    /**
     * isTargeType calls endsWith on this string with the annotation's simple name, so the simple
     * name must be a trailing part of it; TARGET_TYPE_VALUE_NAME is the annotation element read
     * from the match.
     */
    private static final String TARGET_TYPE_NAME = "TargetType";
    private static final String TARGET_TYPE_VALUE_NAME = "value";
    /**
     * isAuthentication reads the public static field named AUTHEN_FIELD_NAME from an annotation
     * type and accepts the annotation only when that field equals AUTHEN_VALUE.
     */
    private static final String AUTHEN_VALUE = "gu";
    private static final String AUTHEN_FIELD_NAME = "AUTHENTICATION";

    /**
     * 由于在push DAO到Thrift服务端时，由于反序列化，需要找到对应的DAO类，所以在这里要进行约束。<br>
     * 此处小于约定：<b>DAO与对应的Thrift在同一包（映射远程服务时的package参数）下</b>，并且<b>DAO与Thrift类同名</b>。<br>
     * 所以此处需要设置Thrift对应的DAO所在包的父包。<br>
     * 当在本DAO包的下面包中存在非对应DAO的类时，此设置会导致类型判断失败。
     * 
     */
    private static final ThreadLocal<String> packagePrefixOfDao = new ThreadLocal<String>() {

        // With the empty default, pkg.indexOf("") is 0 for every package, so until
        // setPackagePrefixOfDao runs, isDao treats every class that has a package as a DAO,
        // including java.lang classes.
        protected String initialValue() {
            return "";
        }
    };

    /**
     * thrift类的包前缀<br>
     * 不设置时为thrift类所在的包。
     */
    private static final ThreadLocal<String> packagePrefixOfThrift = new ThreadLocal<String>() {

        // With the empty default, asJavaType writes non-DAO classes by their full binary name from
        // getName.
        protected String initialValue() {
            return "";
        }
    };

    /**
     * Holds a value only while asJavaType(Type, String) runs; empty means DAO classes are written
     * by simple name alone.
     */
    private static final ThreadLocal<String> replacePackageOfDAO = new ThreadLocal<String>() {

        protected String initialValue() {
            return "";
        }
    };

    /**
     * While true, asJavaType reduces each type to its raw class, so List<String> renders as
     * "List". formateParam sets this from its argument and puts it back to false in finally.
     */
    private static final ThreadLocal<Boolean> rawTypeOnly = new ThreadLocal<Boolean>() {

        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * 判断是否为DAO对象时，保存对应的DAO类型，此声明，仅仅在判断的过程中直用<br>
     * <b>此变量仅仅在判断是否是DAO时获取了值，在使用isDao方法后不要使用此值，有可能未更新反而得到错误结果</b>
     * 
     */
    private static final ThreadLocal<Class<?>> daoType = new ThreadLocal<Class<?>>();

    /** 转换参数全局变量名称<br> */
    private static final ThreadLocal<String> convertVar = new ThreadLocal<String>() {

        // Template for the receiver of DAO conversions; castStatementOfDao replaces "$bean$" with
        // the simple name of the DAO class that isDao last matched.
        protected String initialValue() {
            return "";
        }
    };

    /** toBytes方法前缀<br>方法名，如：<b>toBytes</b> */
    private static final ThreadLocal<String> toBytesMethodPrefix = new ThreadLocal<String>() {

        // Used as the call name when castStatementOfByteBuffer converts toward the right side;
        // with the empty default the output is just "(var)" or "Key(var)".
        protected String initialValue() {
            return "";
        }
    };

    /** toBuffer方法前缀<br>方法名，如：<b>toBuffer</b> */
    private static final ThreadLocal<String> toBufferMethodPrefix = new ThreadLocal<String>() {

        // Call name for the opposite direction of castStatementOfByteBuffer, used when toRight is
        // false.
        protected String initialValue() {
            return "";
        }
    };

    /** 将日期转换为long类型<br> */
    private static final ThreadLocal<String> toLongMethodPrefix = new ThreadLocal<String>() {

        // Call name castStatementOfDate uses toward the right side; the generated call also
        // receives the Date class literal.
        protected String initialValue() {
            return "";
        }
    };

    /** 将long型转换为日期<br> */
    private static final ThreadLocal<String> toDateMethodPrefix = new ThreadLocal<String>() {

        // Call name castStatementOfDate uses when toRight is false, paired with the same Date
        // class literal.
        protected String initialValue() {
            return "";
        }
    };

    /** 检查元素是否为空<br> */
    private static final ThreadLocal<String> checkNotNullElementPrefix = new ThreadLocal<String>() {

        // toRight wraps every collection argument in a call with this name before any other
        // conversion.
        protected String initialValue() {
            return "";
        }
    };

    /**
     * 构造类型时候，将thrift的生命类型，转换成Java类型，如<br>
     * ByteBuffer转换为byte[]<br>
     * 
     */
    public String asTypeString(Type type) {
        // byte[] and ByteBuffer both render as "byte[]"; any other Type falls back to
        // Type.toString, which for a Class gives the "class x.Y" or "interface x.Y" form, not a
        // source name.
        if (byte[].class == type || ByteBuffer.class == type)
            return "byte[]";
        if (ByteBuffer.class == type)
            return "byte[]";
        return type.toString();
    }

    /** 返回数组的最基本类型，多维数组递归获取。 */
    public Class<?> getElementClassOfArray(Class<?> clazz) {
        // Strips one array level per call until a non-array remains: int[][] gives int[] and then
        // int. A non-array class comes back as passed in.
        return clazz.isArray() ? //
        getElementClassOfArray(clazz.getComponentType())//
                : clazz;
    }

    /** 返回数组的最基本类型，多维数组递归获取。 */
    public Type getElementTypeOfArray(Type type) {
        // Only Class arrays are unwrapped; a generic array such as List<String>[] is not a Class
        // and is returned unchanged.
        return type instanceof Class ? getElementClassOfArray((Class<?>) type) : type;
    }

    /** 返回数组的维度，一个单维数据返回1 */
    public int getDimensionOfArray(Class<?> clazz) {
        // Adds one per array level: String[][] gives 1 + 1 + 0 = 2, and a non-array class gives 0.
        return clazz.isArray() ? //
        getDimensionOfArray(clazz.getComponentType()) + 1//
                : 0;
    }

    /** 返回List的最基本类型，多维List递归获取。 */
    public Type getElementTypeOfList(Type type) {
        // Each List level must be a ParameterizedType, because the cast to read its argument fails
        // on a raw List. List<List<Integer>> descends twice and returns Integer.
        return isList(type) ? //
        getElementTypeOfList(((ParameterizedType) type).getActualTypeArguments()[0])//
                : type;
    }

    /** 返回List的维度，一个单维List返回1 */
    public int getDimensionOfList(Type type) {
        // Same descent as getElementTypeOfList, counting levels: List<List<Integer>> gives 1 + 1 +
        // 0 = 2.
        return isList(type) ? //
        getDimensionOfList(((ParameterizedType) type).getActualTypeArguments()[0]) + 1//
                : 0;
    }

    /**
     * 对不同类型进行转换。<br>
     * ByteBuffer => byte[].<br>
     * 
     */
    public Type mapType(Type type) {
        // Only ByteBuffer is replaced here; every other type, parameterized Maps included, comes
        // back as passed in.
        if (ByteBuffer.class == type) {
            return byte[].class;
        }
        if (type instanceof ParameterizedType) {
            Type rawType = ((ParameterizedType) type).getRawType();
            if (rawType instanceof Class && Map.class.isAssignableFrom((Class<?>) rawType)) {
                Type[] typeArg = ((ParameterizedType) type).getActualTypeArguments();
                if (typeArg[0] == byte[].class) {

                }
            }
        }
        return type;
    }

    /**
     * 判断此类的包名是否应该被省略<br>
     * 我们在构造类或方法签名时，保留的包名，否则只保留类名
     * 
     */
    private static boolean isIgnorePackage(Class<?> type) {
        // The package test is an exact match, so java.util.concurrent.atomic.AtomicInteger keeps
        // its package while java.util.List becomes "List". Classes with no package, such as
        // primitives, return false here, and asJavaType handles primitives separately.
        if (null == type.getPackage())
            return false;
        String pkg = type.getPackage().getName();
        if ("java.lang".equals(pkg))
            return true;
        if ("java.util".equals(pkg))
            return true;
        if (ByteBuffer.class == type)
            return true;
        return false;
    }

    /**
     * 是否为Java Dao类型
     * 
     */
    public boolean isDao(Type type) {
        // Resets daoType first so that a failed check leaves null and the return value reads it
        // back. The match is a plain string prefix: with prefix "a.b", both package "a.b.c" and
        // package "a.bc" count. Callers such as castStatementOfDao read the stored class after
        // this returns.
        daoType.set(null);
        if (type instanceof Class<?>) {
            Class<?> clazz = (Class<?>) type;
            if (null != clazz.getPackage()) {
                String pkg = clazz.getPackage().getName();
                String prefix = packagePrefixOfDao.get();
                if (null != prefix && 0 == pkg.indexOf(prefix)) {
                    daoType.set(clazz);
                }
            }
        }
        return null != daoType.get();
    }

    /**
     * 构造类型，并且替换它的包名
     * 
     * @param type
     * @param prefix
     *            将类型包名替换（不包括包含的类，类保留简单类型），在需要包名的地方替换，如DAO对象，响应方法
     * @return
     */
    public String asJavaType(Type type, String prefix) {
        // A null prefix keeps the current value, which is normally empty. The finally block resets
        // to "" rather than to any earlier value, so the override ends when this call returns.
        if (null != prefix) {
            replacePackageOfDAO.set(prefix);
        }
        try {
            return asJavaType(type);
        } finally {
            replacePackageOfDAO.set("");
        }
    }

    /**
     * 构造类型，包括简单的类型，泛型类型
     * 
     * @param type
     * @return
     */
    public String asJavaType(Type type) {
        // Runs first so that rawTypeOnly mode reduces List<Foo> to List before any branch below
        // sees it.
        Preconditions.checkNotNull(type);
        if (Boolean.TRUE == rawTypeOnly.get()) {
            type = TypeToken.of(type).getRawType();
        }

        // Arrays recurse on the component and then append brackets: String[][] renders String[]
        // first, which renders String, giving "String[][]".
        if (type instanceof Class<?>) {
            Class<?> clazz = (Class<?>) type;
            // 处理数组
            if (clazz.isArray()) {
                // 数组，不论是一维还是高维，都使用下面的简单形式：[
                return asJavaType(clazz.getComponentType()) + "[]";
            }
            // 包名可是不显示的
            if (isIgnorePackage(clazz) || clazz.isPrimitive())
                return clazz.getSimpleName();
            // Checked after the ignore-package test, so java.lang and java.util classes are never
            // rendered as DAOs. With the empty default DAO prefix, every other class that has a
            // package lands here and is written as its simple name, for example "Foo"; with
            // replace package "x.y" it becomes "x.y.Foo".
            if (isDao(clazz)) {
                if (replacePackageOfDAO.get().isEmpty()) {
                    return clazz.getSimpleName();
                }
                return replacePackageOfDAO.get() + "." + clazz.getSimpleName();
            }
            // thrift类的包前缀
            if (packagePrefixOfThrift.get().isEmpty()) {
                return clazz.getName();
            }
            return packagePrefixOfThrift.get() + "." + clazz.getSimpleName();
        }
        // Parameterized types are rebuilt argument by argument; type variables, wildcards and
        // generic arrays fall through to toString below.
        if (type instanceof ParameterizedType) {
            return this.asJavaType((ParameterizedType) type);
        }
        return type.toString();
    }

    /**
     * 参数区间类型替换，替换Map<String, Delay>中的Delay类型
     * 
     * @param parameterizedType
     *            替换对象
     * @return
     */
    private String asJavaType(ParameterizedType parameterizedType) {
        // Renders Raw<Arg, Arg>, passing the raw type and each argument back through asJavaType so
        // package rules apply at every level. With DAO Foo and no replace package, Map<String,
        // List<Foo>> becomes "Map<String, List<Foo>>".
        StringBuilder stringBuilder = new StringBuilder();
        Type ownerType = parameterizedType.getOwnerType();
        Type rawType = parameterizedType.getRawType();
        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();

        if (ownerType != null) {
            stringBuilder.append(this.asJavaType(ownerType));
            stringBuilder.append(".");
            // For a member type, the owner's name plus "$" is stripped from the raw type's name so
            // the nested class is written as Owner<...>.Inner or Owner.Inner.
            if (ownerType instanceof ParameterizedType) {
                stringBuilder.append(this.asJavaType(rawType).replace(this.asJavaType(((ParameterizedType) ownerType).getRawType()) + "$", ""));
            } else {
                stringBuilder.append(this.asJavaType(rawType).replace(this.asJavaType(ownerType) + "$", ""));
            }
        } else {
            stringBuilder.append(this.asJavaType(rawType));
        }

        // Arguments are joined with ", " and no separator follows the last one; an empty argument
        // array adds no angle brackets.
        if (actualTypeArguments != null && actualTypeArguments.length > 0) {
            stringBuilder.append("<");
            boolean first = true;
            for (Type type : actualTypeArguments) {
                if (!first)
                    stringBuilder.append(", ");
                stringBuilder.append(this.asJavaType(type));
                first = false;
            }
            stringBuilder.append(">");
        }
        return stringBuilder.toString();
    }

    /**
     * 反射类类型<br>
     * 
     * @return
     */
    public Class<?> getRawType(Type type) {
        // Works for Class and ParameterizedType alike: List<String> gives List.class, so the
        // collection checks below accept both forms.
        return TypeToken.of(type).getRawType();
    }

    /**
     * 寻找泛型中的类型
     * 
     * @param type
     * @param checker
     * @return
     */
    private static Class<?> findClassInTypeArgument(Type type, Function<Type, Class<?>> checker) {
        // Checks only the direct type arguments, in declaration order, and returns the first
        // non-null result. Map<String, List<Date>> yields null, because List<Date> is not itself a
        // Date.
        if (type instanceof ParameterizedType) {
            Type[] typeArgs = ((ParameterizedType) type).getActualTypeArguments();
            for (Type arg : typeArgs) {
                Class<?> clazz = checker.apply(arg);
                if (null != clazz)
                    return clazz;
            }
        }
        return null;
    }

    /**
     * 寻找泛型中的类型
     * 
     * @param type
     * @param checker
     * @return
     */
    private static boolean hasTypeArgument(Type type, Predicate<Type> checker) {
        // Only one level deep, like findClassInTypeArgument. It stops at the first argument that
        // matches, and anything other than a ParameterizedType returns false.
        if (type instanceof ParameterizedType) {
            Type[] typeArgs = ((ParameterizedType) type).getActualTypeArguments();
            for (Type arg : typeArgs) {
                if (checker.apply(arg))
                    return true;
            }
        }
        return false;
    }

    /**
     * Each isDao call overwrites daoType, and the loop stops at the first match, so the matching
     * argument's class is left there. For Map<String, Foo> with the DAO prefix set, String resets
     * it to null and then Foo sets it.
     */
    private boolean hasDaoTypeArgument(Type type) {
        return hasTypeArgument(type, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                return isDao(input);
            }
        });
    }

    private boolean hasByteBufferTypeArgument(Type type) {
        return hasTypeArgument(type, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                return isByteBuffer(input);
            }
        });
    }

    private boolean hasDateTypeArgument(Type type) {
        return hasTypeArgument(type, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                return isDate(input);
            }
        });
    }

    private boolean hasLongTypeArgument(Type type) {
        return hasTypeArgument(type, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                return isLong(input);
            }
        });
    }

    /**
     * Uses the raw type, so a raw Map class passes this test; the per-argument checks below would
     * then fail on their ParameterizedType cast.
     */
    public boolean isMap(Type type) {
        return Map.class.isAssignableFrom(getRawType(type));
    }

    public boolean isDaoMap(Type type) {
        return isMap(type) && hasDaoTypeArgument(type);
    }

    public boolean isByteBufferMap(Type type) {
        return isMap(type) && hasByteBufferTypeArgument(type);
    }

    public boolean isDateMap(Type type) {
        return isMap(type) && hasDateTypeArgument(type);
    }

    public boolean isLongMap(Type type) {
        return isMap(type) && hasLongTypeArgument(type);
    }

    /**
     * Argument 0 is the key and argument 1 the value. The type must be parameterized, because a
     * raw Map passes isMap and then fails the cast.
     */
    public boolean isMapOfDaoKey(Type type) {
        return isMap(type) && isDao(((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public boolean isMapOfDaoValue(Type type) {
        return isMap(type) && isDao(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    /**
     * isDao runs on the key and then on the value, so when both match, daoType is left holding the
     * value's class.
     */
    public boolean isMapOfDaoKeyValue(Type type) {
        return isMap(type) && isDao(((ParameterizedType) type).getActualTypeArguments()[0]) && isDao(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    /**
     * Same key/value pattern as the DAO checks, with an identity comparison against ByteBuffer.
     */
    public boolean isMapOfByteBufferKey(Type type) {
        return isMap(type) && isByteBuffer(((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public boolean isMapOfByteBufferValue(Type type) {
        return isMap(type) && isByteBuffer(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    public boolean isMapOfByteBufferKeyValue(Type type) {
        return isMap(type) && isByteBuffer(((ParameterizedType) type).getActualTypeArguments()[0]) && isByteBuffer(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    /**
     * Same key/value pattern; isDate also accepts subclasses of Date.
     */
    public boolean isMapOfDateKey(Type type) {
        return isMap(type) && isDate(((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public boolean isMapOfDateValue(Type type) {
        return isMap(type) && isDate(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    public boolean isMapOfDateKeyValue(Type type) {
        return isMap(type) && isDate(((ParameterizedType) type).getActualTypeArguments()[0]) && isDate(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    /**
     * Same key/value pattern; both Long and long count.
     */
    public boolean isMapOfLongKey(Type type) {
        return isMap(type) && isLong(((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public boolean isMapOfLongValue(Type type) {
        return isMap(type) && isLong(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    public boolean isMapOfLongKeyValue(Type type) {
        return isMap(type) && isLong(((ParameterizedType) type).getActualTypeArguments()[0]) && isLong(((ParameterizedType) type).getActualTypeArguments()[1]);
    }

    /**
     * Uses the raw type, so any List subtype such as ArrayList<X> counts.
     */
    public boolean isList(Type type) {
        return List.class.isAssignableFrom(getRawType(type));
    }

    public boolean isDaoList(Type type) {
        return isList(type) && hasDaoTypeArgument(type);
    }

    public boolean isByteBufferList(Type type) {
        return isList(type) && hasByteBufferTypeArgument(type);
    }

    public boolean isDateList(Type type) {
        return isList(type) && hasDateTypeArgument(type);
    }

    public boolean isLongList(Type type) {
        return isList(type) && hasLongTypeArgument(type);
    }

    /**
     * Uses the raw type, so any Set subtype counts; both Set and List also pass isCollection
     * below.
     */
    public boolean isSet(Type type) {
        return Set.class.isAssignableFrom(getRawType(type));
    }

    public boolean isDaoSet(Type type) {
        return isSet(type) && hasDaoTypeArgument(type);
    }

    public boolean isByteBufferSet(Type type) {
        return isSet(type) && hasByteBufferTypeArgument(type);
    }

    public boolean isDateSet(Type type) {
        return isSet(type) && hasDateTypeArgument(type);
    }

    public boolean isLongSet(Type type) {
        return isSet(type) && hasLongTypeArgument(type);
    }

    public boolean isCollection(Type type) {
        return Collection.class.isAssignableFrom(getRawType(type));
    }

    /**
     * Precondition: type is a collection. A raw collection class passes that check and then fails
     * the cast, so callers must pass a parameterized type.
     */
    public Type elementTypeOfCollection(Type type) {
        Preconditions.checkArgument(isCollection(type), "type is not collection");
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    public boolean isDaoCollection(Type type) {
        return isCollection(type) && hasDaoTypeArgument(type);
    }

    public boolean isByteBufferCollection(Type type) {
        return isCollection(type) && hasByteBufferTypeArgument(type);
    }

    public boolean isDateCollection(Type type) {
        return isCollection(type) && hasDateTypeArgument(type);
    }

    public boolean isLongCollection(Type type) {
        return isCollection(type) && hasLongTypeArgument(type);
    }

    /**
     * TypeToken treats generic array types as arrays too, not only Class arrays.
     */
    public boolean isArray(Type type) {
        return TypeToken.of(type).isArray();
    }

    /**
     * Looks only one level into the component: for Foo[][] the component is Foo[], which is then
     * what isDao sees.
     */
    public boolean isDaoArray(Type type) {
        TypeToken<?> typeToken = TypeToken.of(type);
        return typeToken.isArray() && isDao(typeToken.getComponentType().getType());
    }

    public boolean isByteBufferArray(Type type) {
        TypeToken<?> typeToken = TypeToken.of(type);
        return typeToken.isArray() && isByteBuffer(typeToken.getComponentType().getType());
    }

    public boolean isDateArray(Type type) {
        TypeToken<?> typeToken = TypeToken.of(type);
        return typeToken.isArray() && isDate(typeToken.getComponentType().getType());
    }

    public boolean isLongArray(Type type) {
        TypeToken<?> typeToken = TypeToken.of(type);
        return typeToken.isArray() && isLong(typeToken.getComponentType().getType());
    }

    /**
     * 以上复杂类型，是否包含Dao类型。 包括：List、Map、Set等。
     * 
     * @see #isDao(Type)
     */
    public boolean isTypeOfDao(Type type) {
        // Each alternative calls isDao only if it reaches an argument or component. For List<Foo>,
        // isDao(List<Foo>) fails, isDaoMap fails without calling isDao, and isDaoCollection calls
        // isDao(Foo), leaving Foo in daoType.
        return isDao(type) || //
                isDaoMap(type) || //
                isDaoCollection(type) || //
                isDaoArray(type);
    }

    /**
     * 以上复杂类型，是否包含ByteBuffer类型。 包括：List、Map、Set等。
     * 
     * @see #isByteBuffer(Type)
     */
    public boolean isTypeOfByteBuffer(Type type) {
        // Same combination for ByteBuffer, without side effects; only a direct argument or
        // component counts.
        return isByteBuffer(type) || //
                isByteBufferMap(type) || //
                isByteBufferCollection(type) || //
                isByteBufferArray(type);
    }

    /**
     * 以上复杂类型，是否包含Date类型。 包括：List、Map、Set等。
     * 
     * @see #isDate(Type)
     */
    public boolean isTypeOfDate(Type type) {
        // Same combination for Date; only a direct argument or component counts, so a Date nested
        // two levels deep is missed.
        return isDate(type) || //
                isDateMap(type) || //
                isDateCollection(type) || //
                isDateArray(type);
    }

    /**
     * 以上复杂类型，是否包含Long类型。 包括：List、Map、Set等。
     * 
     * @see #isLong(Type)
     */
    public boolean isTypeOfLong(Type type) {
        // Same combination for Long; transformTargetType relies on it to find List<Long> and
        // Map<..., Long>.
        return isLong(type) || //
                isLongMap(type) || //
                isLongCollection(type) || //
                isLongArray(type);
    }

    /**
     * 判断是否为ByteBuffer类型
     * 
     */
    public boolean isByteBuffer(Type type) {
        // Identity comparison, so a subclass of ByteBuffer or a parameterized type never matches.
        return ByteBuffer.class == type;
    }

    public boolean isBinary(Type type) {
        return isByteBuffer(type) || //
                byte[].class == type;
    }

    /**
     * 判断是否为Date类型
     * 
     */
    public boolean isDate(Type type) {
        // Anything that is not a Class, such as a ParameterizedType, fails the cast, and a null
        // fails isAssignableFrom; both are caught and give false.
        try {
            return Date.class.isAssignableFrom((Class<?>) type);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否为Long类型<br>
     * 
     */
    public boolean isLong(Type type) {
        // Only the boxed and primitive long count; Integer and other numeric types do not.
        return type == Long.class || type == long.class;
    }

    /**
     * 判断是否为基本数据类型（含包装类）的List，多维List递归判断。<br>
     * dimension不为null时累计List的维度。
     * 
     */
    public boolean isPrimitiveList(Type type, AtomicInteger dimension) {
        // The counter still advances for List levels that hold no primitive, so read it only when
        // the result is true.
        return null != getPrimitiveFromList(type, dimension);
    }

    /**
     * 判断是否为基本数据类型（含包装类）的List
     * 
     */
    public boolean isPrimitiveList(Type type) {
        return isPrimitiveList(type, null);
    }

    /**
     * Returns null for null input or for a non-collection. A raw collection class fails the cast,
     * because the element type is read from its type argument.
     */
    public Type getCollectionElementType(Type type) {
        if (null == type) {
            return null;
        }

        TypeToken<?> typeToken = TypeToken.of(type);
        if (Collection.class.isAssignableFrom(typeToken.getRawType())) {
            return TypeToken.of(((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0]).getType();
        }
        return null;
    }

    /**
     * 从列表中获取基本数据类型。
     * 
     * @param type
     *            类型
     * @param dimension
     *            维度，dimension=0
     * @return
     */
    private Class<?> getPrimitiveFromList(Type type, AtomicInteger dimension) {
        // Counts each List level and then unwraps the innermost element. For List<List<Integer>>
        // the inner call reaches Integer, finds no List, unwraps it to int and returns it, with
        // dimension 2. List<String> still raises dimension to 1 but returns null, because String
        // has no primitive form.
        if (null == type) {
            return null;
        }

        TypeToken<?> typeToken = TypeToken.of(type);
        if (List.class.isAssignableFrom(typeToken.getRawType())) {
            if (null != dimension) {
                dimension.incrementAndGet();
            }
            TypeToken<?> elementType = TypeToken.of(((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0]);
            Class<?> primitiveType = getPrimitiveFromList(elementType.getType(), dimension);
            if (null != primitiveType) {
                return primitiveType;
            }
            // 判断基本数据类型
            TypeToken<?> unwrapType = elementType.unwrap();
            if (unwrapType.isPrimitive()) {
                return (Class<?>) unwrapType.getType();
            }
        }
        return null;
    }

    /**
     * 将List转化为基本数据类型的数组<br>
     * 
     * @param type
     * @return 基本数据类型的数组类型，无法转换时返回原类型
     */
    public Type toPrimitiveArray(Type type) {
        // For List<List<Integer>> this gets int with 2 dimensions and returns the class of new
        // int[0][0], which is int[][].class. List<Void> unwraps to void, which cannot form an
        // array, so the original type is returned.
        AtomicInteger dimensionCount = new AtomicInteger(0);
        Class<?> primitiveType = getPrimitiveFromList(type, dimensionCount);
        if (null != primitiveType && primitiveType != void.class) {
            int[] dim = new int[dimensionCount.get()];
            Arrays.fill(dim, 0);
            return Array.newInstance(primitiveType, dim).getClass();
        }
        return type;
    }

    /**
     * A null prefix is ignored and the previous value kept, so the DAO prefix can only be
     * replaced, not cleared with null.
     */
    public void setPackagePrefixOfDao(String prefix) {
        if (null != prefix) {
            packagePrefixOfDao.set(prefix);
        }
    }

    /**
     * Same null handling as the DAO prefix; the value applies only to the calling thread.
     */
    public void setPackagePrefixOfThrift(String prefix) {
        if (null != prefix) {
            packagePrefixOfThrift.set(prefix);
        }
    }

    /**
     * Unlike the two package setters, this and the setters below store null as given, and
     * ThreadLocal.get then returns null instead of the empty default.
     */
    public void setConvertVar(String prefix) {
        convertVar.set(prefix);
    }

    public void setToBytesMethodPrefix(String prefix) {
        toBytesMethodPrefix.set(prefix);
    }

    public void setToBufferMethodPrefix(String prefix) {
        toBufferMethodPrefix.set(prefix);
    }

    public void setToLongMethodPrefix(String prefix) {
        toLongMethodPrefix.set(prefix);
    }

    public void setToDateMethodPrefix(String prefix) {
        toDateMethodPrefix.set(prefix);
    }

    public void setCheckNotNullElementPrefix(String prefix) {
        checkNotNullElementPrefix.set(prefix);
    }

    /**
     * 一些类型需要转换，如<br>
     * ByteBuffer到byte[],<br>
     * 包装类到基本类型<br>
     * 
     */
    public Type toPrimitive(Type type) {
        // TODO Map的转换
        if (isByteBuffer(type)) {
            // ByteBuffer becomes byte[]; wrapper classes unwrap, for example Integer to int; any
            // other type comes back unchanged.
            return byte[].class;
        }
        TypeToken<?> typeToken = TypeToken.of(type);
        return typeToken.unwrap().getType();
    }

    /**
     * 在本地调用RPC服务前，类型转换
     * 
     * @param type
     * @return
     */
    public Type toCallType(Type type) {
        // Only ByteBuffer changes here; wrappers stay boxed, unlike toPrimitive.
        if (isByteBuffer(type)) {
            return byte[].class;
        }
        return type;
    }

    public Type wrap(Type type) {
        // Boxes primitives, for example int to Integer; other types are unchanged.
        return TypeToken.of(type).wrap().getType();
    }

    /**
     * 是否为void类型
     * 
     * @return
     */
    public boolean isVoid(Type type) {
        return void.class == type;
    }

    /**
     * 对DAO的类型转换<br>增加转换到SWIFT对象的方法
     * 
     * @param type
     * @param var
     * @return
     */
    public String castStatementOfDao(Type type, String var, boolean toRight) {
        // Builds "receiver.method(var)". Map suffixes: key and value both DAO gives no suffix, key
        // only gives "Key", value only gives "Value". With template "c_$bean$", a Map whose value
        // is DAO Foo, and toRight, the result is "c_Foo.toRightValue(x)". Types without DAO
        // content return var untouched.
        String method = toRight ? "toRight" : "fromRight";
        if (isTypeOfDao(type)) {
            if (isDaoMap(type)) {
                if (isMapOfDaoKeyValue(type)) {
                    method += "";
                } else if (isMapOfDaoKey(type)) {
                    method += "Key";
                } else if (isMapOfDaoValue(type)) {
                    method += "Value";
                }
            }
            // daoType holds the class from the last successful isDao in the checks above; for
            // Map<Foo, Bar>, the key-and-value check leaves Bar. If the template minus "$bean$"
            // has no lower-case letters, the whole receiver is upper-cased: "CONV_$bean$" with Foo
            // gives "CONV_FOO".
            String cv = convertVar.get().replace("$bean$", daoType.get().getSimpleName());
            String rs = convertVar.get().replace("$bean$", "");
            if (rs.equals(rs.toUpperCase())) {
                cv = cv.toUpperCase();
            }
            return String.format("%s.%s(%s)", cv, method, var);
        }
        return var;
    }

    /**
     * Suffix rules match the DAO case. With prefix "toBytes" and toRight, Map<ByteBuffer, String>
     * m becomes "toBytesKey(m)", and plain ByteBuffer b becomes "toBytes(b)". Types without
     * ByteBuffer content return var unchanged.
     */
    public String castStatementOfByteBuffer(Type type, String var, boolean toRight) {
        String suffix = "";
        if (isTypeOfByteBuffer(type)) {
            if (isByteBufferMap(type) && !isMapOfByteBufferKeyValue(type)) {
                if (isMapOfByteBufferKey(type)) {
                    suffix += "Key";
                } else if (isMapOfByteBufferValue(type)) {
                    suffix += "Value";
                }
            }
            if (toRight) {
                return String.format("%s%s(%s)", toBytesMethodPrefix.get(), suffix, var);
            }
            return String.format("%s%s(%s)", toBufferMethodPrefix.get(), suffix, var);
        }
        return var;
    }

    public String castStatementOfByteBuffer(Type type, String var) {
        return castStatementOfByteBuffer(type, var, true);
    }

    /**
     * The Date class is taken from the type itself, from the array element, or from the first Date
     * argument of a Map or collection, and is passed as a class literal. With toLong prefix
     * "toLong", List<java.util.Date> d gives "toLong(d,Date.class)", since java.util is written
     * without package.
     */
    public String castStatementOfDate(Type type, String var, boolean toRight) {
        String suffix = "";
        if (isTypeOfDate(type)) {
            Class<?> dateType = null;
            if (isDate(type)) {
                dateType = (Class<?>) type;
            } else if (isDateArray(type)) {
                dateType = (Class<?>) getElementTypeOfArray(type);
            } else {
                dateType = findClassInTypeArgument(type, new Function<Type, Class<?>>() {
                    @Override
                    public Class<?> apply(Type input) {
                        return isDate(input) ? (Class<?>) input : null;
                    }
                });
            }
            if (isDateMap(type) && !isMapOfDateKeyValue(type)) {
                if (isMapOfDateKey(type)) {
                    suffix += "Key";
                } else if (isMapOfDateValue(type)) {
                    suffix += "Value";
                }
            }
            return String.format("%s%s(%s,%s.class)",//
                    toRight ? toLongMethodPrefix.get() : toDateMethodPrefix.get(),//
                    suffix,//
                    var, //
                    asJavaType(dateType));
        }
        return var;
    }

    /**
     * 将复杂结构转换成左右要求的结构
     * 
     * @param type
     *            本地类型
     * @param var
     *            本地变量
     * @param toRight
     *            转换方向，true:转换为远程变量，false:转换为本地变量
     * @return 转换语句
     */
    public String castStatement(Type type, String var, boolean toRight) {
        // Date conversion is innermost, then DAO, then ByteBuffer outermost, and each stage
        // returns its input unchanged when its type test fails, so only the conversions that apply
        // stack up.
        var = castStatementOfByteBuffer(type, //
                castStatementOfDao(type, //
                        castStatementOfDate(type, var, toRight), toRight), //
                toRight);
        // The element type is rendered through asJavaType, so package rules for DAOs apply to the
        // receiver of replaceNullInstance.
        if (isDaoList(type) && !toRight) {
            // 如果集合中包含DAO，在转回本地服务参数时候，替换其中的NullInstance
            var = new StringBuffer().append(asJavaType(elementTypeOfCollection(type))).append(".replaceNullInstance(").append(var).append(")").toString();
        }
        return var;
    }

    /**
     * Collections are first wrapped in the null-check call, for example "check(list)", and further
     * conversions wrap that. The generic binary path skips toPrimitive, so a ByteBuffer still
     * converts; otherwise toPrimitive turns ByteBuffer into byte[] and unwraps wrappers before
     * castStatement, so Integer x stays "x".
     */
    public String toRight(Type type, String var, Boolean isGeneric) {
        // 在生成列表时，检查是否包含空值
        if (isCollection(type)) {
            var = String.format("%s(%s)", checkNotNullElementPrefix.get(), var);
        }

        if (Boolean.TRUE.equals(isGeneric) && isBinary(type)) {
            return castStatementOfByteBuffer(type, var, true);
        }
        return castStatement(toPrimitive(type), var, true);
    }

    /**
     * Same pipeline in the other direction, without the null-check wrapper; ByteBuffer again
     * becomes byte[] before the conversions are chosen.
     */
    public String fromRight(Type type, String var) {
        return castStatement(toPrimitive(type), var, false);
    }

    /**
     * Probes with the placeholder "var": any conversion changes the text. Integer unwraps to int
     * with no conversion, so the result is false; List<Foo> with Foo a DAO gains a converter call,
     * so it is true.
     */
    public boolean needFromRight(Type type) {
        String var = "var";
        return !var.equals(fromRight(type, var));
    }

    /**
     * In generic use, binary parameters are declared as "Object"; otherwise ByteBuffer is declared
     * as byte[] and other types render through asJavaType.
     */
    public String asSwiftDeclareType(Type type, Boolean isGeneric) {
        if (Boolean.TRUE.equals(isGeneric) && isBinary(type)) {
            return "Object";
        }
        return asJavaType(isByteBuffer(type) ? byte[].class : type);
    }

    /**
     * 方法参数中是否有二进制类型
     * 
     * @param method
     *            方法
     * @return
     */
    public boolean existsBinaryParam(Method method) {
        // Checks only the erased parameter classes, so ByteBuffer or byte[] inside a generic
        // argument is not seen. A null method gives false.
        if (null == method) {
            return false;
        }
        for (Class<?> type : method.getParameterTypes()) {
            if (isBinary(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回方法返回类型
     * 
     * @param returnType
     *            返回类型
     * @param wrap
     *            是否将基本类型包装
     * @return
     * @see #asJavaType(Type)
     * @see #toCallType(Type)
     */
    public String asReturnType(Type returnType, boolean wrap) {
        // Boxing runs before the ByteBuffer mapping: int gives "Integer", and ByteBuffer gives
        // "byte[]".
        return asJavaType(toCallType(wrap ? wrap(returnType) : returnType));
    }

    public String asSwiftType(Type thriftType, String prefix) {
        // Unwraps and then renders with the DAO replace package: Integer gives "int", and DAO Foo
        // with prefix "p" gives "p.Foo".
        return asJavaType(toPrimitive(thriftType), prefix);
    }

    /**
     * 是否为认证相关注解。<br>
     * 此方法不精准，使用前请保证被测注解符合要求。
     * 
     * @param annotationType
     *            注解类
     * @return
     */
    private boolean isAuthentication(Class<? extends Annotation> annotationType) {
        // Any failure, such as a missing field or a non-static field that cannot be read with a
        // null instance, is caught and gives false.
        try {
            Field field = annotationType.getField(AUTHEN_FIELD_NAME);
            return AUTHEN_VALUE.equals(field.get(null));
        } catch (Exception e) {
            return false;
        }
    }

    /** 查找有认证的注释类型 */
    private boolean isTargeType(Annotation ann) {
        // The name test runs first, so isAuthentication's reflective lookup happens only for
        // annotations whose simple name passes it.
        Class<? extends Annotation> annotationType = ann.annotationType();
        return TARGET_TYPE_NAME.endsWith(annotationType.getSimpleName()) && isAuthentication(annotationType);
    }

    /**
     * Returns the first matching annotation in array order, or null when none matches.
     */
    private Annotation findTargetTypeAnnotation(Annotation[] annotations) {
        for (Annotation ann : annotations) {
            if (isTargeType(ann))
                return ann;
        }
        return null;
    }

    /**
     * 获取注解所有参数<br>
     * 
     * @param annotation
     * @return
     */
    private Map<String, Object> valuesOfAnnotation(Annotation annotation) {
        // A null annotation gives an empty map, so lookups on it return null. Each declared
        // element method is invoked on the annotation; checked reflection exceptions are wrapped
        // in RuntimeException, and runtime exceptions pass through unchanged.
        try {
            HashMap<String, Object> map = Maps.newHashMap();
            if (null == annotation)
                return map;

            Class<? extends Annotation> annotationType = annotation.annotationType();
            for (Method method : annotationType.getDeclaredMethods()) {
                map.put(method.getName(), method.invoke(annotation));
            }
            return map;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No matching annotation leads to an empty map and a null result. A value element that is not
     * a Class fails the cast and is reported as IllegalStateException naming the annotation type.
     */
    private Class<?> findTargetType(Annotation[] anns) {
        Annotation found = findTargetTypeAnnotation(anns);
        try {
            return (Class<?>) valuesOfAnnotation(found).get(TARGET_TYPE_VALUE_NAME);
        } catch (ClassCastException e) {
            throw new IllegalStateException("can't get Class from " + found.annotationType().getName());
        }
    }

    /**
     * 取得返回值注解类型
     * 
     * @param method
     * @return
     */
    private Class<?> targetTypeOfReturn(Method method) {
        Preconditions.checkNotNull(method, "method is null");
        return findTargetType(method.getAnnotations());
    }

    /**
     * 取得参数注解类型
     * 
     * @param method
     * @return
     */
    public Class<?>[] targetTypeOfParameters(Method method) {
        // One entry per declared parameter in order, null where the parameter has no target-type
        // annotation.
        Preconditions.checkNotNull(method, "method is null");
        Annotation[][] annotations = method.getParameterAnnotations();
        Class<?>[] parameterTypes = new Class<?>[annotations.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterTypes[i] = findTargetType(annotations[i]);
        }
        return parameterTypes;
    }

    /**
     * 替换来自注解定义的类型对象
     * 
     * @param originalType
     * @param targetType
     * @return
     */
    private Type transformTargetType(Type originalType, Class<?> targetType) {
        // A null target means the slot had no annotation and the type is kept; a target that is
        // not a Date type also leaves it unchanged.
        Preconditions.checkNotNull(originalType, "originalType is null");
        if (null == targetType)
            return originalType;
        // Only Date target types are applied: a Long becomes the Date type, a Long array an array
        // of it, and a Long-containing parameterized type has its Long arguments replaced.
        if (Date.class.isAssignableFrom(targetType)) {
            // The parameterized cast in the last branch holds, because after the Long and
            // Long-array cases, isTypeOfLong can only succeed through its Map or collection
            // checks, and those require a ParameterizedType.
            if (isLong(originalType)) {
                // Long => Date
                return targetType;
            } else if (isLongArray(originalType)) {
                // Long[] => Date[]
                return Array.newInstance(targetType, 0).getClass();
            } else if (isTypeOfLong(originalType)) {
                // List<Long> => List<Date>
                return new ParameterizedTypeImpl((ParameterizedType) originalType).transform(Long.class, targetType);
            }
        }
        return originalType;
    }

    /**
     * 经过注解替换过的方法签名
     * 
     * @param method
     * @param thriftSignture
     * @return
     */
    private LinkedHashMap<String, Type> signtureOfMethod(Method method, LinkedHashMap<String, Type> thriftSignture) {
        // Mutates the caller's map in place and returns it. Entries are paired with parameters by
        // iteration order, so insertion order must match declared parameter order, and a size
        // mismatch fails with IllegalArgumentException. A Long parameter annotated with a Date
        // target has its entry changed to that Date type.
        Preconditions.checkNotNull(method, "method is null");
        Preconditions.checkNotNull(thriftSignture, "thriftSignture is null");
        Class<?>[] targetTypes = targetTypeOfParameters(method);
        Preconditions.checkArgument(targetTypes.length == thriftSignture.size());
        int count = 0;
        for (Map.Entry<String, Type> entry : thriftSignture.entrySet()) {
            entry.setValue(transformTargetType(entry.getValue(), targetTypes[count]));
            count++;
        }
        return thriftSignture;
    }

    /**
     * 经过注解替换过的方法返回类型
     * 
     * @param method
     * @param thriftReturnType
     * @return
     */
    public Type returnTypeOfMethod(Method method, Type thriftReturnType) {
        // Uses the Thrift type only when it is parameterized; otherwise the method's reflected
        // return class is used, so a boxed Long return wins over a Thrift primitive long before
        // the annotation transform runs.
        Preconditions.checkNotNull(method, "method is null");
        Preconditions.checkNotNull(thriftReturnType, "thriftReturnType is null");
        Class<?> targetType = targetTypeOfReturn(method);
        Class<?> methodReturn = method.getReturnType();
        return transformTargetType(thriftReturnType instanceof ParameterizedType ? thriftReturnType : methodReturn, targetType);
    }

    /**
     * 格式化参数
     * 
     * @param thriftSignture
     *            Thrift方法返回参数与参数信息列表
     * @param isGeneric
     *            是否是用于泛型
     * @param withType
     *            是否带参数类型
     * @param withName
     *            是否带参数名称
     * @param separator
     *            参数间的分隔符
     * @return 返回：byte[] id, byte[] memo <b>泛型中的参数</b>: id, memo
     */
    protected String formateParam(Method method, LinkedHashMap<String, Type> thriftSignture, Boolean isGeneric, Boolean withType, Boolean withName, String separator, Boolean rawTypeOnly, Boolean toRight,
            String indent, Boolean withFinal) {
        // The signature is transformed first, which also changes the caller's map, and the
        // raw-type flag is set only for this rendering. Indent is added only when there are two or
        // more parameters; "final " only goes with a type; the space only appears when both type
        // and name are written; the separator goes between entries, not after the last. Parameters
        // (Integer a, ByteBuffer b) with type, name and ", " give "Integer a, byte[] b".
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        // 经过注解处理的方法签名
        LinkedHashMap<String, Type> parameterTypes = signtureOfMethod(method, thriftSignture);
        try {
            TypeUtils.rawTypeOnly.set(rawTypeOnly);
            int paramNum = parameterTypes.size();
            for (Map.Entry<String, Type> entry : parameterTypes.entrySet()) {
                count++;
                if (null != indent && paramNum > 1) {
                    buffer.append(indent);
                }
                if (Boolean.TRUE.equals(withType)) {
                    if (Boolean.TRUE.equals(withFinal)) {
                        buffer.append("final ");
                    }
                    buffer.append(asSwiftDeclareType(entry.getValue(), isGeneric));
                    if (Boolean.TRUE.equals(withName)) {
                        buffer.append(' ');
                    }
                }
                if (Boolean.TRUE.equals(withName)) {
                    if (Boolean.TRUE.equals(toRight)) {
                        buffer.append(this.toRight(entry.getValue(), entry.getKey(), isGeneric));
                    } else {
                        buffer.append(entry.getKey());
                    }
                }
                if (count < paramNum) {
                    buffer.append(null == separator ? "" : separator);
                }
            }
            return buffer.toString();
        } finally {
            TypeUtils.rawTypeOnly.set(false);
        }
    }

    /**
     * Names the options of the map-based formateParam; each constant name must match a map key
     * exactly.
     */
    enum SignParam {
        /**
         * 是否是用于泛型
         */
        isGeneric,
        /**
         * 是否带参数类型
         */
        withType,
        /**
         * 是否带参数名称
         */
        withName,
        /**
         * 分隔符
         */
        separator,
        /**
         * 是否只处理原始类型。即：List<String>只返回List
         */
        rawTypeOnly,
        /**
         * 左值转右值，如：byte[]转为ByteBuffer
         */
        toRight,
        /**
         * 缩进，只在多于一行的情况下有效。
         */
        indent,
        /**
         * 是否带Final标识
         */
        withFinal;

        /**
         * Read-only defaults: separator ",", indent "", and false for every flag.
         */
        private static final Map<SignParam, Object> DEFAULT_PARAM = Collections.unmodifiableMap(new EnumMap<SignParam, Object>(SignParam.class) {
            private static final long serialVersionUID = 1L;
            {
                put(isGeneric, false);
                put(withType, false);
                put(withName, false);
                put(separator, ",");
                put(rawTypeOnly, false);
                put(toRight, false);
                put(indent, "");
                put(withFinal, false);
            }
        });

        /**
         * Returns a fresh mutable copy so callers can override entries without touching the shared
         * defaults.
         */
        final static EnumMap<SignParam, Object> defaultParameter() {
            return new EnumMap<SignParam, Object>(DEFAULT_PARAM);
        }

        /**
         * Given values are laid over the defaults; a null map gives all defaults, while an
         * explicit null value replaces its default, because putAll copies nulls.
         */
        final static EnumMap<SignParam, Object> initParameter(Map<SignParam, Object> formated) {
            EnumMap<SignParam, Object> fullParam = defaultParameter();
            if (null != formated)
                fullParam.putAll(formated);
            return fullParam;
        }

    }

    /**
     * 重载，以参数表指定格式化选项
     * 
     * @param param
     *            参数表，键为{@link SignParam}的名称，其他键被忽略，未指定的使用默认值
     * @see SignParam
     * @see #formateParam
     * @return
     */
    public String formateParam(Method method, LinkedHashMap<String, Type> thriftSignture, Map<String, Object> param) {
        // Keys that do not exactly name a SignParam constant, case included, are dropped; a null
        // key makes valueOf throw and is dropped as well.
        Map<String, Object> filtered = Maps.filterKeys(param, new Predicate<String>() {

            @Override
            public boolean apply(String input) {
                try {
                    SignParam.valueOf(input);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // The surviving keys are paired with a function that maps each name to its constant before
        // the defaults are filled in.
        Map<SignParam, Object> fullParam = SignParam.initParameter(TransformUtils.transform(filtered, new Function<String, SignParam>() {

            @Override
            public SignParam apply(String input) {
                return SignParam.valueOf(input);
            }
        }));
        // Values are cast to the option's expected class, so for example the string "true" given
        // for withType fails with ClassCastException. With {withType: true, withName: true, foo:
        // 1}, foo is dropped and the separator stays ",".
        return formateParam(method, thriftSignture, //
                (Boolean) fullParam.get(SignParam.isGeneric),//
                (Boolean) fullParam.get(SignParam.withType),//
                (Boolean) fullParam.get(SignParam.withName),//
                (String) fullParam.get(SignParam.separator),//
                (Boolean) fullParam.get(SignParam.rawTypeOnly),//
                (Boolean) fullParam.get(SignParam.toRight),//
                (String) fullParam.get(SignParam.indent),//
                (Boolean) fullParam.get(SignParam.withFinal));
    }

}
