/*
 * Runs the plug-in in one plain Spring context and one Jetty server rather than in Confluence's
 * OSGi plug-in framework. Services are shared as singleton beans. Only the descriptor's
 * xhtml-macro, servlet, rest, xwork and atl.general web-resource modules and its i18n resource are
 * read, and other modules are ignored.
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.params.MacroParamUtils;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.attachments.ImageDetailsManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ReflectionUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Confluence, the plug-in's host: loads a content folder into the stand-in managers, starts the plug-in
 * from its descriptor (a Spring context with the host's services as named beans, a component scan of the plug-in's
 * package, each module's class created with autowiring) and serves it with Jetty on localhost. Sign-in is not rebuilt:
 * the current user is the one the os_username request parameter names, "admin" where there is none; the users that
 * the setting confluence.administrators lists ("admin" by default) hold ADMINISTER.
 * Start: {@code mvn -q compile exec:java [-Dexec.args=CONTENT_FOLDER] [-Dconfluence.port=8090]}.
 */
public class Confluence {
    private static final Pattern MACRO_WITHOUT_ID = Pattern.compile("<ac:structured-macro(?![^>]*ac:macro-id)");

    public final PageManager pageManager = new PageManager();
    public final AttachmentManager attachmentManager = new AttachmentManager();
    public final EventPublisher eventPublisher = new EventPublisher();
    public final PluginLicenseEventRegistry licenseEventRegistry = new PluginLicenseEventRegistry();
    public final PluginLicenseManager pluginLicenseManager;
    public final BandanaManager bandanaManager = new BandanaManager();
    private final XhtmlContent xhtmlContent = new XhtmlContent();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Element descriptor;
    private final Map<String, HttpServlet> servlets = new LinkedHashMap<>();
    private final Map<String, Element> actions = new HashMap<>();
    private final Map<String, String> webResources = new LinkedHashMap<>();
    private final ResourceConfig rest = new ResourceConfig(JacksonFeature.class);
    private String restPath;
    private Server server;

    public Confluence(Path contentFolder) throws Exception {
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Confluence.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        String pluginKey = descriptor.getAttribute("key");
        pluginLicenseManager = new PluginLicenseManager(pluginKey, licenseEventRegistry);
        load(contentFolder);

        Set<String> administrators = Set.of(System.getProperty("confluence.administrators", "admin").split(","));
        String i18n = children(descriptor, "resource").stream().filter(r -> r.getAttribute("type").equals("i18n")).findFirst().get().getAttribute("location");
        for (Object service : List.of(pageManager, attachmentManager, new SearchManager(attachmentManager), new PredefinedSearchBuilder(),
                new I18nResolver(i18n), eventPublisher, licenseEventRegistry, pluginLicenseManager, bandanaManager, xhtmlContent,
                new ImageDetailsManager(), new PermissionManager(administrators), new HostLicenseInformation(false), new LicenseHandler("STANDIN"))) {
            String type = service.getClass().getSimpleName();
            // A bean's name is its simple class name with a lower-case first letter, so
            // PageManager gives pageManager. These fourteen host services and the scanned plug-in
            // components are all the context offers, far fewer than Confluence provides.
            context.getBeanFactory().registerSingleton(Character.toLowerCase(type.charAt(0)) + type.substring(1), service);
        }
        // The plug-in key doubles as the base package for the component scan, so components are
        // found only under a package of that name. Confluence finds components from the plug-in's
        // own declarations instead.
        context.scan(pluginKey);
        context.refresh();
        ContainerManager.setApplicationContext(context);
        startModules();
        eventPublisher.publish(new PluginEnabledEvent(() -> pluginKey));
    }

    private void startModules() throws Exception {
        for (Element macro : children(descriptor, "xhtml-macro")) {
            xhtmlContent.registerMacro(macro.getAttribute("name"), (Macro) create(macro.getAttribute("class"), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR));
        }
        for (Element servlet : children(descriptor, "servlet")) {
            servlets.put("/plugins/servlet" + text(servlet, "url-pattern"), (HttpServlet) create(servlet.getAttribute("class"), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR));
        }
        for (Element module : children(descriptor, "rest")) {
            restPath = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
            ClassPathScanningCandidateComponentProvider resources = new ClassPathScanningCandidateComponentProvider(false);
            resources.addIncludeFilter(new AnnotationTypeFilter(javax.ws.rs.Path.class));
            for (BeanDefinition resource : resources.findCandidateComponents(text(module, "package"))) {
                rest.register(create(resource.getBeanClassName(), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR));
            }
        }
        for (Element xwork : children(descriptor, "xwork")) {
            for (Element actionPackage : children(xwork, "package")) {
                for (Element action : children(actionPackage, "action")) {
                    actions.put(actionPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
                }
            }
        }
        for (Element webResource : children(descriptor, "web-resource")) {
            // Only atl.general resources are kept, and html() links each one separately into every
            // page. Confluence also serves other contexts and batches resources together.
            if (text(webResource, "context").equals("atl.general")) {
                for (Element resource : children(webResource, "resource")) {
                    webResources.put(descriptor.getAttribute("key") + ":" + webResource.getAttribute("key") + "/" + resource.getAttribute("name"), resource.getAttribute("location"));
                }
            }
        }
    }

    private Object create(String className, int autowireMode) throws ClassNotFoundException {
        return context.getAutowireCapableBeanFactory().createBean(Class.forName(className), autowireMode, false);
    }

    private static List<Element> children(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i))
                .filter(e -> e.getParentNode() == parent).collect(Collectors.toList());
    }

    private static String text(Element parent, String name) {
        return children(parent, name).get(0).getTextContent().trim();
    }

    /** Loads each space folder: its pages from TITLE.xml (TITLE.draft.xml for a draft), their attachments from the folder TITLE. */
    private void load(Path folder) throws IOException {
        ConfluenceUser admin = new ConfluenceUser("admin");
        for (Path space : list(folder)) {
            for (Path file : list(space)) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".xml")) {
                    continue;
                }
                String title = name.replaceFirst("(\\.draft)?\\.xml$", "");
                String spaceKey = space.getFileName().toString(), body = Files.readString(file);
                Date time = new Date(Files.getLastModifiedTime(file).toMillis());
                Page page = name.endsWith(".draft.xml") ? new Draft(spaceKey, title, body, admin, time) : new Page(spaceKey, title, body, admin, time, time, "current");
                pageManager.saveContentEntity(page);
                Path attachments = space.resolve(title);
                if (Files.isDirectory(attachments)) {
                    Properties side = new Properties();
                    try (Reader reader = Files.newBufferedReader(attachments.resolve("attachments.properties"))) {
                        side.load(reader);
                    }
                    for (Path attachment : list(attachments)) {
                        String fileName = attachment.getFileName().toString();
                        if (!fileName.equals("attachments.properties")) {
                            attachmentManager.saveAttachment(new Attachment(page, fileName, URLConnection.guessContentTypeFromName(fileName),
                                    side.getProperty(fileName + ".comment"), new Date(Files.getLastModifiedTime(attachment).toMillis()), attachment.toFile(),
                                    MacroParamUtils.parseCommaSeparatedStrings(side.getProperty(fileName + ".labels")).toArray(new String[0])));
                        }
                    }
                }
            }
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    /** Serves on localhost at the given port (0 for a free one). */
    public void start(int port) throws Exception {
        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new CurrentUserFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new ServletContainer(rest)), restPath + "/*");
        servlets.forEach((path, servlet) -> handler.addServlet(new ServletHolder(servlet), path));
        handler.addServlet(new ServletHolder(new HostServlet()), "/");
        server.setHandler(handler);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Closes the plug-in's Spring context, so that its components are destroyed, and stops serving. */
    public void stop() throws Exception {
        context.close();
        if (server != null) {
            server.stop();
        }
    }

    /** Holds the request and its user while the request runs. */
    private static class CurrentUserFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String user = request.getParameter("os_username");
            AuthenticatedUserThreadLocal.set(new ConfluenceUser(user == null ? "admin" : user));
            ServletContextThreadLocal.setRequest((HttpServletRequest) request);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
                ServletContextThreadLocal.setRequest(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** The host's own pages: the page list, pages, page creation, downloads and the plug-in's actions. */
    private class HostServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath();
            String[] parts = path.split("/", 5);
            try {
                if (path.equals("/")) {
                    html(response, "Pages", pageManager.getPages().stream().map(page -> "<li><a href=\"" + page.getUrlPath() + "\">" + escape(page.getSpaceKey() + ": " + page.getTitle())
                            + "</a> (id " + page.getId() + ")</li>").collect(Collectors.joining("\n", "<ul>\n", "\n</ul>")));
                } else if (path.startsWith("/display/") && parts.length == 4 && pageManager.getPage(parts[2], parts[3]) != null) {
                    Page page = pageManager.getPage(parts[2], parts[3]);
                    // The page is the converted body under an h1 title, without Confluence's page
                    // layout around it.
                    html(response, page.getTitle(), xhtmlContent.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(new PageContext(page))));
                } else if (path.equals("/pages/createpage.action") && request.getMethod().equals("POST")) {
                    createPage(request, response);
                } else if (path.startsWith("/download/attachments/") && parts.length == 5) {
                    // A version query is ignored: the latest version of the first attachment with
                    // that file name is always sent.
                    Attachment attachment = attachmentManager.getLatestVersionsOfAttachments(pageManager.getPage(Long.parseLong(parts[3]))).stream()
                            .filter(a -> a.getFileName().equals(parts[4])).findFirst().orElse(null);
                    send(response, attachment == null ? null : Files.newInputStream(attachment.getFile().toPath()), parts[4]);
                } else if (path.startsWith("/download/resources/") && webResources.containsKey(path.substring(20))) {
                    send(response, Confluence.class.getResourceAsStream("/" + webResources.get(path.substring(20))), path);
                } else if (actions.containsKey(path)) {
                    runAction(actions.get(path), request, response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception e) {
                // Any failure, a page id that is not a number included, becomes an IOException.
                // Jetty answers that with a server error rather than a Confluence error page.
                throw new IOException(e);
            }
        }

        private void createPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Macros without ac:macro-id get a random UUID one. Otherwise the content is stored as
            // posted, with no XSRF token and no create permission checked, though Confluence
            // requires both.
            String content = MACRO_WITHOUT_ID.matcher(request.getParameter("content")).replaceAll(macro -> macro.group() + " ac:macro-id=\"" + UUID.randomUUID() + "\"");
            Date now = new Date();
            Page page = new Page(request.getParameter("spaceKey"), request.getParameter("title"), content, AuthenticatedUserThreadLocal.get(), now, now, "current");
            pageManager.saveContentEntity(page);
            eventPublisher.publish(new PageCreateEvent(this, page));
            response.sendRedirect(page.getUrlPath());
        }

        /** Sets the request parameters through setters or public fields, asks isPermitted(), runs the method and renders its result's view. */
        private void runAction(Element action, HttpServletRequest request, HttpServletResponse response) throws Exception {
            Object instance = create(action.getAttribute("class"), AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
            BeanWrapperImpl properties = new BeanWrapperImpl(instance);
            // Only each parameter's first value is set. No XWork interceptor runs apart from the
            // isPermitted check below, so Confluence's XSRF and other interceptors have no
            // counterpart here.
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                if (properties.isWritableProperty(parameter.getKey())) {
                    properties.setPropertyValue(parameter.getKey(), parameter.getValue()[0]);
                } else if (Arrays.stream(instance.getClass().getFields()).anyMatch(field -> field.getName().equals(parameter.getKey()))) {
                    new DirectFieldAccessor(instance).setPropertyValue(parameter.getKey(), parameter.getValue()[0]);
                }
            }
            Method permitted = ReflectionUtils.findMethod(instance.getClass(), "isPermitted");
            if (permitted != null && !(Boolean) permitted.invoke(instance)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not permitted to perform this operation.");
                return;
            }
            // The method attribute is required here: without it, the lookup of the empty name
            // fails, where XWork would call execute.
            String result = (String) instance.getClass().getMethod(action.getAttribute("method")).invoke(instance);
            Element view = children(action, "result").stream().filter(r -> r.getAttribute("name").equals(result)).findFirst().get();
            // Only the action is in the Velocity context, while Confluence also supplies its own
            // objects. A returned result name with no matching result element makes get() throw.
            html(response, action.getAttribute("name"), VelocityUtils.getRenderedTemplate(view.getTextContent().trim(), new HashMap<>(Map.of("action", instance))));
        }
    }

    private void html(HttpServletResponse response, String title, String body) throws IOException {
        String head = webResources.entrySet().stream().map(resource -> resource.getValue().endsWith(".js")
                ? "<script src=\"/download/resources/" + resource.getKey() + "\"></script>"
                : "<link rel=\"stylesheet\" href=\"/download/resources/" + resource.getKey() + "\">").collect(Collectors.joining("\n"));
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title>\n" + head + "\n</head>\n<body>\n<h1>"
                + escape(title) + "</h1>\n" + body + "\n</body></html>\n");
    }

    private static void send(HttpServletResponse response, InputStream data, String name) throws IOException {
        if (data == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream in = data) {
            response.setContentType(name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : URLConnection.guessContentTypeFromName(name));
            in.transferTo(response.getOutputStream());
        }
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    public static void main(String[] args) throws Exception {
        Confluence confluence = new Confluence(Paths.get(args.length > 0 ? args[0] : "stubs/content"));
        confluence.start(Integer.getInteger("confluence.port", 8090));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                confluence.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        String base = "http://localhost:" + confluence.getPort();
        for (Page page : confluence.pageManager.getPages()) {
            System.out.println("page " + page.getId() + "  " + base + page.getUrlPath());
        }
        System.out.println("Confluence stand-in serving on " + base + "/");
        confluence.server.join();
    }
}
