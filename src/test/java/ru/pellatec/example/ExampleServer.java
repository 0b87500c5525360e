package ru.pellatec.example;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ru.pellatec.JSONServicesDispatcher;
import ru.pellatec.JSONServicesDispatcherConfiguration;
import ru.pellatec.webservice.GetMethodService;

/**
 * Example web app: embedded Jetty with one servlet that hands every request to the dispatcher,
 * which serves two sample services under /services. Port 8080, or -Dport=N.
 */
public class ExampleServer {

    /** POST only. */
    public static class Calc {
        /**
         * Plain int addition, so results wrap around: Integer.MAX_VALUE plus 1 gives
         * Integer.MIN_VALUE.
         */
        public int add(int a, int b) {
            return a + b;
        }
    }

    /** Answered on GET too. */
    public static class Hello implements GetMethodService {
        public String hi(String name) {
            return "Hello, " + name;
        }
    }

    public static void main(String[] args) throws Exception {
        final JSONServicesDispatcher dispatcher = new JSONServicesDispatcher("/services", Arrays.asList(
                new JSONServicesDispatcherConfiguration("calc", new Calc()),
                new JSONServicesDispatcherConfiguration("hello", new Hello())));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (!dispatcher.dispatch(request, response))
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/*");
        // Integer.getInteger reads the system property port and falls back to 8080 when it is
        // absent or not a number.
        Server server = new Server(Integer.getInteger("port", 8080));
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
