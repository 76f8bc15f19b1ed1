package io.dcloud.editor.js.contentassist.index;

import com.prirovio.language.Completion;
import com.prirovio.language.JSCompletionInfo;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.Index;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Per index and file, the completions made from the file's globals (the members of its global
 * type), for the "everything the project defines" proposals.
 */
public class JSIndexCacher {
	private static final JSIndexCacher INSTANCE = new JSIndexCacher();

	private final Map<Index, Map<String, List<ICompletionProposal>>> fProposals = new WeakHashMap<>();

	public static JSIndexCacher getInstance() {
		return INSTANCE;
	}

	/** Keeps the file's types in the index; a null list (the file could not be read) drops the file. */
	public void addIndexCache(Index index, String fileURI, List<TypeElement> types) {
		index.setTypes(fileURI, types);
	}

	/** Rebuilds the completions of the file from its indexed types. */
	public synchronized void flushProposal(Index index, URI fileURI) {
		String key = fileURI.toString();
		Map<String, List<ICompletionProposal>> files = fProposals.computeIfAbsent(index, k -> new LinkedHashMap<>());
		List<TypeElement> types = index.getTypes(key);
		if (types == null) {
			files.remove(key);
			return;
		}
		String source = index.getRoot().relativize(fileURI).toString();
		List<ICompletionProposal> proposals = new ArrayList<>();
		for (TypeElement type : types) {
			if (!JSTypeUtil.getDefaultGlobalType().equals(type.getName())) {
				continue;
			}
			for (PropertyElement prop : type.getProperties()) {
				if (prop.isInternal()) {
					continue;
				}
				Completion.Type kind = prop instanceof FunctionElement ? Completion.Type.FUNCTION : Completion.Type.ATTRIBUTE;
				Completion c = Completion.create(kind, prop.getName(), prop.getDescription(), source, -1, -1);
				c.info = new JSCompletionInfo(prop);
				proposals.add(c);
			}
		}
		files.put(key, proposals);
	}

	/**
	 * The completions of the files whose URI strings are given (all files when null), less those
	 * of the excluded file (may be null).
	 */
	public synchronized List<ICompletionProposal> getProposals(Index index, Collection<String> fileURIs, String excluded) {
		List<ICompletionProposal> result = new ArrayList<>();
		for (Map.Entry<String, List<ICompletionProposal>> e : fProposals.getOrDefault(index, Map.of()).entrySet()) {
			if ((fileURIs == null || fileURIs.contains(e.getKey())) && !e.getKey().equals(excluded)) {
				result.addAll(e.getValue());
			}
		}
		return result;
	}
}
