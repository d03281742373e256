/*
 * Every GET to this servlet is answered only with a redirect to an external documentation page.
 */
package com.galveza.confluence.plugins.imageslider.marketplace;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GettingStartedServlet extends HttpServlet {
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // The container answers with a 302 and this servlet writes no body.
        resp.sendRedirect("https://docs.example/img/doc");
    }
}
