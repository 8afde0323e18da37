/*
 * JUnit tests that pin down the text and types TypeUtils produces for reflected signatures of the
 * nested Service interface. setUp runs before each test and sets the DAO package to this test's
 * own package, an empty thrift prefix, the converter variable and the helper-method prefixes, so
 * every expected string depends on those settings. The save and signature helpers supply the
 * reflected method and a name-to-type map in parameter order. Unauthenticated and WrongValue
 * declare look-alike TargetType annotations to test which annotations count.
 */
package gu.rpc.thrift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

public class TypeUtilsTest {

    /** The caller's DAO class; its package is the DAO package prefix set below. */
    static class Person {
    }

    /**
     * Annotations sit on at, ids and byName but not on tags or photo; times and stamps cover an
     * annotated generic return and an annotated array return.
     */
    interface Service {
        @TargetType(Date.class)
        Long save(@TargetType(Date.class) Long at, @TargetType(Date.class) List<Long> ids, @TargetType(Date.class) Map<String, Long> byName, Set<String> tags, ByteBuffer photo);

        @TargetType(Date.class)
        List<Long> times();

        @TargetType(Date.class)
        Long[] stamps();
    }

    static class Unauthenticated {
        /**
         * RUNTIME retention keeps the annotation visible to reflection, so a null result really
         * comes from the missing AUTHENTICATION constant.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @interface TargetType {
            Class<?> value();
        }

        void call(@TargetType(Date.class) Long at) {
        }
    }

    /**
     * Same simple name and AUTHENTICATION constant, but value is a String instead of a Class; the
     * test expects IllegalStateException for it.
     */
    static class WrongValue {
        @Retention(RetentionPolicy.RUNTIME)
        @interface TargetType {
            String AUTHENTICATION = "gu";

            String value();
        }

        void call(@TargetType("Date") Long at) {
        }
    }

    /**
     * JUnit creates a new test instance per test method, so setter changes made inside one test do
     * not reach the next.
     */
    private final TypeUtils typeUtils = new TypeUtils();

    @Before
    public void setUp() {
        // With this package as DAO prefix the nested Person counts as DAO, while String and
        // BigDecimal do not.
        typeUtils.setPackagePrefixOfDao("gu.rpc.thrift");
        typeUtils.setPackagePrefixOfThrift("");
        // The expected strings show PERSON_CONVERTER for Person, the $bean$ part filled with the
        // upper-cased simple name.
        typeUtils.setConvertVar("$bean$_CONVERTER");
        typeUtils.setToBytesMethodPrefix("toBytes");
        typeUtils.setToBufferMethodPrefix("toBuffer");
        typeUtils.setToLongMethodPrefix("toLong");
        typeUtils.setToDateMethodPrefix("toDate");
        typeUtils.setCheckNotNullElementPrefix("checkNotNullElement");
    }

    private static Method save() throws NoSuchMethodException {
        return Service.class.getMethod("save", Long.class, List.class, Map.class, Set.class, ByteBuffer.class);
    }

    /**
     * Pairs each name with the generic parameter type at the same index; fewer names give a
     * shorter map, which signatureSizeMustMatchParameterCount relies on, while more names than
     * parameters throw ArrayIndexOutOfBoundsException.
     */
    private static LinkedHashMap<String, Type> signature(Method method, String... names) {
        LinkedHashMap<String, Type> signature = new LinkedHashMap<String, Type>();
        for (int i = 0; i < names.length; i++) {
            signature.put(names[i], method.getGenericParameterTypes()[i]);
        }
        return signature;
    }

    @Test
    public void javaTypeText() {
        // Type arguments are printed recursively and the DAO type Person by its simple name.
        assertEquals("Map<String, List<Person>>", typeUtils.asJavaType(new TypeToken<Map<String, List<Person>>>() {}.getType()));
        // With an explicit package, Person is prefixed with net.thrift while String stays bare.
        assertEquals("Map<String, net.thrift.Person>", typeUtils.asJavaType(new TypeToken<Map<String, Person>>() {}.getType(), "net.thrift"));
        // Member types keep their outer class: Map.Entry stays short, whereas
        // ConcurrentHashMap.KeySetView is fully qualified.
        assertEquals("Map.Entry<String, Integer>", typeUtils.asJavaType(new TypeToken<Map.Entry<String, Integer>>() {}.getType()));
        assertEquals("java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean>",
                typeUtils.asJavaType(new TypeToken<ConcurrentHashMap.KeySetView<String, Boolean>>() {}.getType()));
        assertEquals("byte[]", typeUtils.asSwiftDeclareType(ByteBuffer.class, false));
        assertEquals("Integer", typeUtils.asReturnType(int.class, true));
    }

    @Test
    public void typeClassification() throws Exception {
        Type personByName = new TypeToken<Map<String, Person>>() {}.getType();
        // The map counts as a DAO map through its Person value; its String key is not DAO.
        assertTrue(typeUtils.isDaoMap(personByName));
        assertTrue(typeUtils.isMapOfDaoValue(personByName));
        assertFalse(typeUtils.isMapOfDaoKey(personByName));
        assertTrue(typeUtils.isLongList(new TypeToken<List<Long>>() {}.getType()));
        assertTrue(typeUtils.isBinary(byte[].class));
        // The ByteBuffer photo parameter makes save count as having a binary parameter.
        assertTrue(typeUtils.existsBinaryParam(save()));
    }

    @Test
    public void elementAndDimension() {
        // Each array level adds one dimension: int[][] gives element int and dimension 2, and
        // List<List<Integer>> gives Integer and 2 the same way.
        assertEquals(int.class, typeUtils.getElementClassOfArray(int[][].class));
        assertEquals(2, typeUtils.getDimensionOfArray(int[][].class));
        Type nested = new TypeToken<List<List<Integer>>>() {}.getType();
        assertEquals(Integer.class, typeUtils.getElementTypeOfList(nested));
        assertEquals(2, typeUtils.getDimensionOfList(nested));
        assertEquals(String.class, typeUtils.elementTypeOfCollection(new TypeToken<Set<String>>() {}.getType()));
    }

    @Test
    public void primitiveAndCallTypes() {
        // Each list level becomes one array level of the primitive, so List<List<Long>> gives
        // long[][]; List<String> has no primitive form and comes back unchanged.
        assertEquals(long[][].class, typeUtils.toPrimitiveArray(new TypeToken<List<List<Long>>>() {}.getType()));
        Type strings = new TypeToken<List<String>>() {}.getType();
        assertEquals(strings, typeUtils.toPrimitiveArray(strings));
        assertEquals(int.class, typeUtils.toPrimitive(Integer.class));
        assertEquals(byte[].class, typeUtils.toCallType(ByteBuffer.class));
    }

    @Test
    public void conversionStatements() {
        // Person is the map value, so the converter method takes the Value suffix; true selects
        // the toRight direction.
        assertEquals("PERSON_CONVERTER.toRightValue(m)", typeUtils.castStatement(new TypeToken<Map<String, Person>>() {}.getType(), "m", true));
        // fromRight wraps the converter call in Person.replaceNullInstance.
        assertEquals("Person.replaceNullInstance(PERSON_CONVERTER.fromRight(m))", typeUtils.fromRight(new TypeToken<List<Person>>() {}.getType(), "m"));
    }

    @Test
    public void targetTypeReplacement() throws Exception {
        // One slot per parameter in declaration order; the unannotated tags and photo give null.
        assertArrayEquals(new Class<?>[] { Date.class, Date.class, Date.class, null, null }, typeUtils.targetTypeOfParameters(save()));
        assertEquals(Date.class, typeUtils.returnTypeOfMethod(save(), Long.class));
        Method times = Service.class.getMethod("times");
        // The Date target replaces the list's type argument, so List<Long> prints as List<Date>.
        assertEquals("List<Date>", typeUtils.asJavaType(typeUtils.returnTypeOfMethod(times, times.getGenericReturnType())));
        Type stamps = typeUtils.returnTypeOfMethod(Service.class.getMethod("stamps"), Long[].class);
        assertEquals(Date[].class, stamps);
        // For an array the statement is plain toDate with the target class, with no Key or Value
        // suffix.
        assertEquals("toDate(s,Date.class)", typeUtils.castStatementOfDate(stamps, "s", false));
    }

    @Test
    public void parameterListText() throws Exception {
        Map<String, Object> options = ImmutableMap.<String, Object> of("withType", true, "withName", true, "toRight", true, "unknown", 1);
        // Trace: at becomes toLong(at,Date.class); ids wraps checkNotNullElement inside toLong;
        // byName uses toLongValue since Date is the map value; tags only gets checkNotNullElement;
        // photo is declared byte[] and passed as is. The unknown option is ignored and entries are
        // joined by a bare comma.
        assertEquals("Date toLong(at,Date.class),List<Date> toLong(checkNotNullElement(ids),Date.class),Map<String, Date> toLongValue(byName,Date.class),"
                + "Set<String> checkNotNullElement(tags),byte[] photo", typeUtils.formateParam(save(), signature(save(), "at", "ids", "byName", "tags", "photo"), options));
    }

    @Test
    public void daoPrefixAndPackageNames() {
        assertFalse(typeUtils.isDao(String.class));
        assertTrue(typeUtils.isDao(Person.class));
        assertEquals("java.math.BigDecimal", typeUtils.asJavaType(BigDecimal.class));
        // The result is discarded; the next assertion checks that this explicit package does not
        // stick to later calls.
        typeUtils.asJavaType(Person.class, "net.thrift");
        assertEquals("Person", typeUtils.asJavaType(Person.class));
        // A thrift prefix changes how non-DAO classes such as BigDecimal are named.
        typeUtils.setPackagePrefixOfThrift("net.thrift");
        assertEquals("net.thrift.BigDecimal", typeUtils.asJavaType(BigDecimal.class));
        // An empty DAO prefix makes every class count as DAO, even String.
        typeUtils.setPackagePrefixOfDao("");
        assertTrue(typeUtils.isDao(String.class));
    }

    @Test
    public void mapSuffixesAndReplaceNullInstance() {
        // Only the key is DAO, so the suffix is Key; false selects fromRight.
        assertEquals("PERSON_CONVERTER.fromRightKey(m)", typeUtils.castStatementOfDao(new TypeToken<Map<Person, String>>() {}.getType(), "m", false));
        // Key and value both DAO give no suffix at all.
        assertEquals("PERSON_CONVERTER.toRight(m)", typeUtils.castStatementOfDao(new TypeToken<Map<Person, Person>>() {}.getType(), "m", true));
        // ByteBuffer conversions follow the same rule: a ByteBuffer key gives Key, a ByteBuffer
        // value gives Value, and true picks toBytes while false picks toBuffer.
        assertEquals("toBytesKey(m)", typeUtils.castStatementOfByteBuffer(new TypeToken<Map<ByteBuffer, String>>() {}.getType(), "m", true));
        assertEquals("toBufferValue(m)", typeUtils.castStatementOfByteBuffer(new TypeToken<Map<String, ByteBuffer>>() {}.getType(), "m", false));
        assertEquals("toDateValue(m,Date.class)", typeUtils.castStatementOfDate(new TypeToken<Map<String, Date>>() {}.getType(), "m", false));
        // Date on both sides drops the suffix, and true converts towards Long.
        assertEquals("toLong(m,Date.class)", typeUtils.castStatementOfDate(new TypeToken<Map<Date, Date>>() {}.getType(), "m", true));
        // Lists and sets of DAO never take a Key or Value suffix.
        assertEquals("PERSON_CONVERTER.toRight(m)", typeUtils.castStatement(new TypeToken<List<Person>>() {}.getType(), "m", true));
        assertEquals("PERSON_CONVERTER.fromRight(m)", typeUtils.castStatement(new TypeToken<Set<Person>>() {}.getType(), "m", false));
    }

    @Test
    public void genericBinaryAndNeedFromRight() {
        // toRight converts ByteBuffer only when the flag is true; with false the variable name
        // comes back unchanged.
        assertEquals("toBytes(b)", typeUtils.toRight(ByteBuffer.class, "b", true));
        assertEquals("b", typeUtils.toRight(ByteBuffer.class, "b", false));
        // Only the DAO type Person needs a fromRight conversion; String does not.
        assertTrue(typeUtils.needFromRight(Person.class));
        assertFalse(typeUtils.needFromRight(String.class));
    }

    @Test
    public void rawTypeOnlyIsResetAfterCall() throws Exception {
        Method save = save();
        LinkedHashMap<String, Type> signature = signature(save, "at", "ids", "byName", "tags", "photo");
        // rawTypeOnly drops type arguments for this call alone; the next assertion shows that a
        // later asJavaType prints them again.
        assertEquals("Date,List,Map,Set,byte[]", typeUtils.formateParam(save, signature, ImmutableMap.<String, Object> of("withType", true, "rawTypeOnly", true)));
        assertEquals("Set<String>", typeUtils.asJavaType(new TypeToken<Set<String>>() {}.getType()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void signatureSizeMustMatchParameterCount() throws Exception {
        // One name for five parameters; formateParam is expected to reject the mismatch with
        // IllegalArgumentException even with empty options.
        typeUtils.formateParam(save(), signature(save(), "at"), ImmutableMap.<String, Object> of());
    }

    @Test
    public void targetTypeAnnotationRules() throws Exception {
        // An annotation without AUTHENTICATION is ignored, leaving the slot null.
        assertNull(typeUtils.targetTypeOfParameters(Unauthenticated.class.getDeclaredMethod("call", Long.class))[0]);
        try {
            typeUtils.targetTypeOfParameters(WrongValue.class.getDeclaredMethod("call", Long.class));
            // Reaching this line means nothing was thrown; because only IllegalStateException is
            // caught, this AssertionError escapes and fails the test.
            throw new AssertionError("IllegalStateException expected");
        } catch (IllegalStateException expected) {
        }
    }
}
