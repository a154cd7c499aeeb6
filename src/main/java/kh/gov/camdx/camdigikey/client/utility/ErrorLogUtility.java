package kh.gov.camdx.camdigikey.client.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class ErrorLogUtility {
    /**
     * @param ex is the exception to log
     * @return the exception's stack trace as text
     */
    public String getErrorStackTrace(Exception ex) {
        // The whole trace, causes and suppressed exceptions included, as one string. A null ex
        // throws NullPointerException.
        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
