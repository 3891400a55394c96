package oracle.dbtools.dbapi;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * A servlet of the database API that works on the files of the database's installation (its
 * Oracle homes), laid out as on Unix: on any other operating system every request is refused.
 */
public abstract class UnixOnlyHttpServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Windows separates the entries of a path list with ';', Unix with ':'
        if (!":".equals(File.pathSeparator)) {
            // The request is refused as 400 before any do* method runs, and the message carries
            // the os.name system property.
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.OperatingSystemNotSupported, "Invalid request parameters", System.getProperty("os.name"))));
        }
        // This is reached only when the separator is ':', so the do* methods of subclasses can
        // assume Unix paths.
        super.service(req, resp);
    }
}
