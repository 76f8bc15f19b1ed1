/*
 * Runs a line-based JSON request loop. Each request's method is routed to a language processor, a
 * hyperlink detector, project library calls, the packaging handler or the iOS device launcher, and
 * the result or error goes back with the request's id. Processors and detectors are chosen by the
 * request's scope from a registry that the static block fills by constructing Language objects.
 * Each processor request builds a fresh document, project and processor from its params. All
 * output passes through send, which holds the class lock while printing and flushing, so device
 * messages and answers go out as whole lines.
 */
package com.prirovio.language;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.prirovio.language.css.CSSContentProcessor;
import com.prirovio.language.css.CSSHyperlinkDetector;
import com.prirovio.language.html.HTMLContentProcessor;
import com.prirovio.language.html.HTMLVueHyperlinkDetector;
import com.prirovio.language.html.VueTagProvider;
import com.prirovio.language.js.JSContentProcessor;
import com.prirovio.language.js.JSHyperlinkDetector;
import com.prirovio.language.js.JSONContentProcessor;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.iphone.IOS13HigherLauncher;
import com.prirovio.launcher.core.iphone.OS11HigherLauncher;
import com.prirovio.pack.core.PackageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * The program's start: reads one JSON request per line on standard input and writes one JSON answer
 * per line on standard output. Logs go to standard error.
 */
public class LanguageServer {

	/** Where per-project settings live (setting ls.appdata). */
	public static String appDataDir = System.getProperty("ls.appdata",
			System.getProperty("user.home") + "/.prirovio-ls");

	/**
	 * Maps each scope to its Language. Only the Language constructor fills it; a scope registered
	 * twice keeps the later Language.
	 */
	private static final Map<String, Language> LANGUAGES = new HashMap<>();
	private static final Gson GSON = new Gson();
	/**
	 * Replaced by run with the stream it is given; send always writes here.
	 */
	private static PrintStream fOut = System.out;
	/**
	 * Non-null once listen has started the poller; later listen calls see it and return.
	 */
	private static OS11HigherLauncher fLauncher;

	/** A language: its content processor and, for the scopes it covers, its hyperlink detector. */
	public static class Language {
		/**
		 * Suppliers, so each request gets its own new processor and detector.
		 */
		private final Supplier<CommonContentProcessor> fProcessor;
		private final Supplier<IHyperlinkDetector> fDetector;
		private final List<String> fScopes;

		/**
		 * Registers this Language under every scope as a side effect, which is why the static
		 * block does not keep the objects.
		 */
		Language(Supplier<CommonContentProcessor> processor, Supplier<IHyperlinkDetector> detector, String... scopes) {
			fProcessor = processor;
			fDetector = detector;
			fScopes = Arrays.asList(scopes);
			for (String scope : scopes) {
				LANGUAGES.put(scope, this);
			}
		}

		public CommonContentProcessor createProcessor() {
			return fProcessor.get();
		}

		/**
		 * Null when the language has no detector or the scope is not one of its own.
		 */
		public IHyperlinkDetector getHyperlinkDetector(String scope) {
			return fDetector != null && fScopes.contains(scope) ? fDetector.get() : null;
		}
	}

	static {
		// For example, "source.vue.html" maps to the HTML processor with HTMLVueHyperlinkDetector.
		// "source.json" has no detector, so a definition request for it is answered with an error.
		new Language(JSContentProcessor::new, JSHyperlinkDetector::new, "source.js");
		new Language(JSONContentProcessor::new, null, "source.json");
		new Language(HTMLContentProcessor::new, HTMLVueHyperlinkDetector::new, "text.html.basic", "source.vue.html",
				"source.nml");
		new Language(CSSContentProcessor::new, CSSHyperlinkDetector::new, "source.css", "source.css.less",
				"source.css.scss", "source.stylus");
	}

	/**
	 * Null for a scope that no Language registered.
	 */
	public static Language getLanguage(String scope) {
		return LANGUAGES.get(scope);
	}

	public static IHyperlinkDetector getHyperlinkDetector(String scope) {
		Language language = getLanguage(scope);
		return language == null ? null : language.getHyperlinkDetector(scope);
	}

	/** The plugin folder (setting ls.plugin); data lives in its ls/data/. */
	public static String getPluginPath() {
		// Falls back to the current directory when the property is unset.
		return System.getProperty("ls.plugin", ".");
	}

	public static void main(String[] args) throws IOException {
		// Both setup calls run before the first request is read.
		VueTagProvider.init();
		CommonContentProcessor.initSpecialListHandler();
		run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
	}

	/** Answers each line of the input until it ends. */
	public static void run(BufferedReader in, PrintStream out) throws IOException {
		fOut = out;
		String line;
		// Reads until end of input; blank lines are skipped and get no answer.
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) {
				send(handle(line));
			}
		}
	}

	static synchronized void send(JsonObject message) {
		fOut.println(message);
		fOut.flush();
	}

	/**
	 * Never throws. Any failure, such as bad JSON, a missing method or an unknown method, gives an
	 * answer with an error in place of a result, and the loop goes on.
	 */
	static JsonObject handle(String line) {
		JsonObject answer = new JsonObject();
		try {
			JsonObject request = JsonParser.parseString(line).getAsJsonObject();
			// The id is copied before dispatch, so an error after this point still carries the id;
			// unparsable input gives an answer without one.
			answer.add("id", request.get("id"));
			// Params are optional; an empty object stands in, and a call that needs a key then
			// fails into an error answer.
			JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
			answer.add("result", dispatch(request.get("method").getAsString(), params));
		} catch (Throwable e) {
			e.printStackTrace();
			// Falls back to the exception's own text when it has no message.
			answer.addProperty("error", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
		}
		return answer;
	}

	private static JsonElement dispatch(String method, JsonObject params) throws Exception {
		switch (method) {
		case "language/completion":
			return completion(params);
		case "language/funcDetail": {
			// in a page the JS processor reads the script block
			CommonContentProcessor created = createProcessor(params);
			// A page's HTML processor is swapped for a new JS processor fed the same params. Any
			// other processor that is not a JSContentProcessor fails the cast and gives an error
			// answer.
			JSContentProcessor processor = (JSContentProcessor) init(params,
					created instanceof HTMLContentProcessor ? new JSContentProcessor() : created);
			return GSON.toJsonTree(processor.getFuncDetail(options(params)));
		}
		case "language/definition": {
			IHyperlinkDetector detector = getHyperlinkDetector(params.get("scope").getAsString());
			if (detector == null) {
				throw new IllegalArgumentException("no definitions for scope " + params.get("scope"));
			}
			return GSON.toJsonTree(detector.gotoDefinitions(document(params), offset(params), project(params)));
		}
		case "language/help": {
			// Help is asked of the processor's own document and project as set by init.
			CommonContentProcessor processor = init(params, createProcessor(params));
			return GSON.toJsonTree(processor.openHelp(processor.getDocument(), offset(params), processor.getProject()));
		}
		case "project/libraries":
			// Each library method answers with the project's library list, read after any change.
			return GSON.toJsonTree(project(params).libraries());
		case "project/addLibraries":
			project(params).addLibraries(libraries(params));
			return GSON.toJsonTree(project(params).libraries());
		case "project/removeLibraries":
			project(params).removeLibraries(libraries(params));
			return GSON.toJsonTree(project(params).libraries());
		case "pack/make":
		case "pack/validate":
		case "pack/validatePermission":
		case "pack/export":
			// The handler gets the method name and params as JSON text, and its string answer must
			// itself be valid JSON.
			return JsonParser.parseString(new PackageHandler().handleRequest(method, params.toString()));
		case "launcher/listen":
			// Returns at once; device changes arrive later as their own lines.
			listen();
			return new JsonObject();
		case "launcher/devices": {
			JsonArray devices = new JsonArray();
			List<Mobile> mobiles = new OS11HigherLauncher().getDeviceList();
			// A null device list gives an empty array.
			for (Mobile mobile : mobiles == null ? List.<Mobile> of() : mobiles) {
				devices.add(device(mobile));
			}
			return devices;
		}
		case "launcher/appExists":
			return new JsonPrimitive(new OS11HigherLauncher().isAppExists(apps(params)));
		case "launcher/install":
			// An absent custom flag counts as false; it is set before the install starts.
			DefaultMobileManager.setCustom(params.has("custom") && params.get("custom").getAsBoolean());
			new OS11HigherLauncher().installApplication(apps(params));
			return new JsonObject();
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	/** Starts the one device poller; each device change is written as a line without an id. */
	private static synchronized void listen() {
		// Synchronized with this check, so at most one poller is ever started.
		if (fLauncher != null) {
			return;
		}
		fLauncher = new OS11HigherLauncher();
		// Each device event is written as a method and params with no id, which sets it apart from
		// answers.
		fLauncher.setListener(new IOS13HigherLauncher.DeviceListener() {
			public void connected(Mobile mobile) {
				sendDevice("launcher/connected", mobile);
			}

			public void disConnected(Mobile mobile) {
				sendDevice("launcher/disconnected", mobile);
			}
		});
		fLauncher.listeningDeviceList();
	}

	private static void sendDevice(String method, Mobile mobile) {
		JsonObject message = new JsonObject();
		message.addProperty("method", method);
		message.add("params", device(mobile));
		send(message);
	}

	private static JsonObject device(Mobile mobile) {
		JsonObject device = new JsonObject();
		device.addProperty("uuid", mobile.getUuid());
		device.addProperty("name", mobile.getName());
		device.addProperty("version", mobile.getVersion());
		// String.valueOf turns a null platform into "null".
		device.addProperty("platform", String.valueOf(mobile.getPlatform()));
		return device;
	}

	private static Apps apps(JsonObject params) {
		// id, basePath and baseVersion are all required; a missing one ends in an error answer.
		return new Apps(params.get("id").getAsString(), params.get("basePath").getAsString(),
				params.get("baseVersion").getAsString());
	}

	private static JsonElement completion(JsonObject params) throws IOException, IllegalAccessException {
		CommonContentProcessor processor = init(params, createProcessor(params));
		Options options = options(params);
		ICompletionProposal[] proposals;
		// Processors are matched by type; any processor that is neither JS nor HTML is cast to
		// CSSContentProcessor.
		if (processor instanceof JSContentProcessor) {
			proposals = ((JSContentProcessor) processor).computeCompletions(options);
		} else if (processor instanceof HTMLContentProcessor) {
			proposals = ((HTMLContentProcessor) processor).computeCompletions(options);
		} else {
			proposals = ((CSSContentProcessor) processor).computeCompletions(options);
		}
		JsonArray result = new JsonArray();
		for (ICompletionProposal proposal : proposals == null ? new ICompletionProposal[0] : proposals) {
			JsonObject item = new JsonObject();
			// Each public instance field of the proposal's class, inherited ones included, becomes
			// a key. A Completion thus gives type, name, displayName, priority and its other
			// fields, with null values as JSON null.
			for (Field field : proposal.getClass().getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				Object value = field.get(proposal);
				if (value instanceof AbstractCompletionInfo) {
					// Hover info is sent as its built HTML text rather than as an object.
					value = ((AbstractCompletionInfo) value).getProposalInfo();
				}
				item.add(field.getName(), GSON.toJsonTree(value));
			}
			result.add(item);
		}
		return result;
	}

	private static CommonContentProcessor createProcessor(JsonObject params) {
		String scope = params.get("scope").getAsString();
		Language language = getLanguage(scope);
		if (language == null) {
			throw new IllegalArgumentException("no language for scope " + scope);
		}
		return language.createProcessor();
	}

	private static CommonContentProcessor init(JsonObject params, CommonContentProcessor processor) throws IOException {
		// init must come before any other processor call, since every request path reads the
		// document and project it sets.
		processor.init(document(params), project(params));
		return processor;
	}

	private static Project project(JsonObject params) {
		// A new Project for each call, built from the path and the optional natures list.
		Project project = new Project(params.get("project").getAsString());
		if (params.has("natures")) {
			for (JsonElement nature : params.getAsJsonArray("natures")) {
				project.addNature(nature.getAsString());
			}
		}
		return project;
	}

	private static TextDocument document(JsonObject params) throws IOException {
		File file = new File(params.get("file").getAsString());
		// Text sent with the request comes before the file on disk, which is read as UTF-8 only
		// when no text is given.
		String text = params.has("text") ? params.get("text").getAsString()
				: FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		TextDocument doc = new TextDocument(text);
		doc.setURI(file.toURI());
		doc.setScope(params.get("scope").getAsString());
		return doc;
	}

	private static int offset(JsonObject params) {
		return params.get("offset").getAsInt();
	}

	private static Options options(JsonObject params) {
		Options options = new Options();
		options.offset = offset(params);
		// A missing prefix means an empty one.
		options.prefix = params.has("prefix") ? params.get("prefix").getAsString() : "";
		return options;
	}

	private static String[] libraries(JsonObject params) {
		return GSON.fromJson(params.get("libraries"), String[].class);
	}
}
