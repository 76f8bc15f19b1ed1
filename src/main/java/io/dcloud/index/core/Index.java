package io.dcloud.index.core;

import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a project (or the core metadata folder) holds: the types each file defines, keyed by the
 * file's URI string, the script and stylesheet references of its pages, its components and its
 * cloud functions. Built by IndexManager.
 */
public class Index {
	private final URI fRoot;
	private final Map<String, List<TypeElement>> fTypes = new LinkedHashMap<>();
	private final Map<String, Set<String>> fJSReferences = new LinkedHashMap<>();
	private final Map<String, Set<String>> fCSSReferences = new LinkedHashMap<>();
	private final Map<String, List<String>> fComponents = new LinkedHashMap<>();
	private final Map<String, String> fEasycoms = new LinkedHashMap<>();
	private final Set<String> fCloudFunctions = new TreeSet<>();
	private int fFileCount;

	public Index(URI root) {
		fRoot = root;
	}

	public URI getRoot() {
		return fRoot;
	}

	/** Replaces what the file defines; a null list drops the file. */
	public synchronized void setTypes(String fileURI, List<TypeElement> types) {
		if (types == null) {
			fTypes.remove(fileURI);
		} else {
			fTypes.put(fileURI, new ArrayList<>(types));
		}
	}

	/** The types the file defines, or null. */
	public synchronized List<TypeElement> getTypes(String fileURI) {
		return fTypes.get(fileURI);
	}

	/** File URI -> the types it defines, as a copy. */
	public synchronized Map<String, List<TypeElement>> getFileTypes() {
		return new LinkedHashMap<>(fTypes);
	}

	public synchronized void addJSReference(String scriptURI, String page) {
		fJSReferences.computeIfAbsent(scriptURI, k -> new LinkedHashSet<>()).add(page);
	}

	public synchronized void addCSSReference(String styleURI, String page) {
		fCSSReferences.computeIfAbsent(styleURI, k -> new LinkedHashSet<>()).add(page);
	}

	public Map<String, Set<String>> getJSReferences() {
		return Collections.unmodifiableMap(fJSReferences);
	}

	public Map<String, Set<String>> getCSSReferences() {
		return Collections.unmodifiableMap(fCSSReferences);
	}

	public synchronized void addComponent(String tag, String fileURI) {
		List<String> files = fComponents.computeIfAbsent(tag, k -> new ArrayList<>());
		if (!files.contains(fileURI)) {
			files.add(fileURI);
		}
	}

	/** Tag -> the component files that define it. */
	public Map<String, List<String>> getComponents() {
		return Collections.unmodifiableMap(fComponents);
	}

	public synchronized void putEasycom(String tag, String fileURI) {
		fEasycoms.putIfAbsent(tag, fileURI);
	}

	/** Tag -> component file URI, from the easycom rules. */
	public Map<String, String> getEasycoms() {
		return Collections.unmodifiableMap(fEasycoms);
	}

	public synchronized void addCloudFunction(String name) {
		fCloudFunctions.add(name);
	}

	public Set<String> getCloudFunctions() {
		return Collections.unmodifiableSet(fCloudFunctions);
	}

	public int getFileCount() {
		return fFileCount;
	}

	void setFileCount(int count) {
		fFileCount = count;
	}
}
