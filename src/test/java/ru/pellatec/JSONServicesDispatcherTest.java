/*
 * Drives the dispatcher end to end with mocked servlet objects. Each call fakes an HTTP method, a
 * path info and a json parameter, captures what is written to the response, and checks the text.
 * Three services are registered under /services, including Types, whose methods exercise argument
 * conversion and overloading. The tests fix the expected behaviour: arguments match by position
 * whatever their JSON keys, and GET is answered only by a GetMethodService. Every error gives an
 * empty body, while dispatch still returns true for paths under the prefix.
 */
package ru.pellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import ru.pellatec.example.ExampleServer;
import ru.pellatec.webservice.ServiceObject;
import ru.pellatec.webservice.services.JSONQueryBilder;

public class JSONServicesDispatcherTest {

    /**
     * Conversion target: all joins its arguments with spaces, so one string checks every parameter
     * type at once.
     */
    public static class Types {
        public String all(int i, long l, double d, boolean b, String s, Locale locale,
                          int[] ints, String[][] nested, List<Integer> list) {
            return i + " " + l + " " + d + " " + b + " " + s + " " + locale.getCountry() + " "
                    + ints[1] + " " + nested[1][1] + " " + (list.get(0) + list.get(1));
        }

        public int count(String[] strings) {
            return strings.length;
        }

        /**
         * Counts calls to touch. JUnit creates a new test instance for each test method, so the
         * count starts at 0 in every test.
         */
        public int touched;

        /**
         * Overloaded with one parameter each way; the test expects a one-argument call to reach
         * exactly one overload, giving a single increment.
         */
        public void touch(int a) {
            touched++;
        }

        public void touch(String a) {
            touched++;
        }
    }

    private final Types types = new Types();

    private final JSONServicesDispatcher dispatcher = new JSONServicesDispatcher("/services", Arrays.asList(
            new JSONServicesDispatcherConfiguration("calc", new ExampleServer.Calc()),
            new JSONServicesDispatcherConfiguration("hello", new ExampleServer.Hello()),
            new JSONServicesDispatcherConfiguration("types", types)));

    /**
     * Returns the response body. Asserting that dispatch is true means the path was claimed even
     * when the body is empty.
     */
    private String call(String method, String path, String json) throws IOException {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        when(request.getPathInfo()).thenReturn(path);
        when(request.getParameter("json")).thenReturn(json);
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(out));
        assertTrue(dispatcher.dispatch(request, response));
        return out.toString();
    }

    @Test
    public void callsWithJsonParamsFromClientHelpers() throws IOException {
        JSONQueryBilder client = new JSONQueryBilder();
        // Builds the path and the parameters with the client helpers, then reads the answer back
        // through ServiceObject, so both sides are checked together.
        String answer = call("POST", client.buildQuery("/services/calc", "add"), client.bulidParamsJson(2, 3));
        assertEquals(Integer.valueOf(5), new ServiceObject(answer).to(new TypeToken<Integer>() {}));
        answer = call("POST", "/services/types/all", client.bulidParamsJson(1, 10000000000L, 2.5, true, "s",
                new Locale("ru", "RU"), new int[] {1, 2}, new String[][] {{"a"}, {"b", "c"}}, Arrays.asList(4, 5)));
        // Expected text: 2.5 stays 2.5, ints[1] is 2, nested[1][1] is c, and 4+5 gives 9. The
        // whole result comes back as a quoted JSON string.
        assertEquals("\"1 10000000000 2.5 true s RU 2 c 9\"", answer);
    }

    @Test
    public void callsWithNamedArgumentsInTheirOrder() throws IOException {
        // The keys z to q have nothing in common with the parameter names, so the values can only
        // be matched by order. The locale arrives as "ru-RU" and must yield country RU.
        String answer = call("POST", "/services/types/all", "{z: 1, y: 10000000000, x: 2.5, w: true, v: \"s\","
                + " u: \"ru-RU\", t: [1, 2], r: [[\"a\"], [\"b\", \"c\"]], q: [4, 5]}");
        assertEquals("\"1 10000000000 2.5 true s RU 2 c 9\"", answer);
        // A void method answers with an empty body.
        assertEquals("", call("POST", "/services/types/touch", "{a: 1}"));
        assertEquals(1, types.touched);
    }

    @Test
    public void answersGetOnlyForGetMethodService() throws IOException {
        assertEquals("\"Hello, Bob\"", call("GET", "/services/hello/hi", "{name: \"Bob\"}"));
        // Calc lacks the GetMethodService marker, so a GET gets an empty body instead of 5.
        assertEquals("", call("GET", "/services/calc/add", "{a: 2, b: 3}"));
    }

    @Test
    public void errorsGiveEmptyAnswer() throws IOException {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getPathInfo()).thenReturn("/other/calc/add");
        // A path outside the /services prefix is not claimed, and dispatch returns false.
        assertFalse(dispatcher.dispatch(request, mock(HttpServletResponse.class)));
        // Each of these is claimed but answered empty: an extra path segment, an unknown service,
        // broken JSON, a string where an int is needed, and a jsonParams array [5] for count,
        // which takes String[].
        assertEquals("", call("POST", "/services/calc/add/extra", "{a: 2, b: 3}"));
        assertEquals("", call("POST", "/services/nope/add", "{a: 2, b: 3}"));
        assertEquals("", call("POST", "/services/calc/add", "{a: 2,"));
        assertEquals("", call("POST", "/services/calc/add", "{a: \"zz\", b: 3}"));
        assertEquals("", call("POST", "/services/types/count", "{jsonParams: [5]}"));
    }

    @Test
    public void serviceObjectGivesNullForNoOrBadJson() {
        // With no text, or text that does not parse, ServiceObject yields null instead of
        // throwing.
        assertNull(new ServiceObject().to(new TypeToken<Integer>() {}));
        assertNull(new ServiceObject("{a:").to(new TypeToken<Integer>() {}));
    }
}
