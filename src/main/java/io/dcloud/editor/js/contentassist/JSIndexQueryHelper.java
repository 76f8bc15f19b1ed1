package io.dcloud.editor.js.contentassist;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.Index;
import io.dcloud.index.core.IndexManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Answers type and global queries from a project index and the core metadata index. A core file
 * applies to the project when its name (before the first '-' or '.') is "js", or is the name of the
 * project's completion scope ("metadata:/Uni.js" -> uni.sdocml, uni-*.sdocml).
 */
public class JSIndexQueryHelper {
	/** Above this many files, completion reads the cached proposals of related files only. */
	private static final int BIG_PROJECT_FILES = 1000;

	private final Project fProject;
	private final TextDocument fDocument;

	public JSIndexQueryHelper(Project project, TextDocument document) {
		fProject = project;
		fDocument = document;
	}

	public static JSIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new JSIndexQueryHelper(project, document);
	}

	/** The core types that apply to the project, one per name with the members of all its parts. */
	public List<TypeElement> getTypes() {
		return merge(coreTypes(), false);
	}

	/** The project's types, one per name, less the global type. */
	public List<TypeElement> getTypes(Index index) {
		return merge(projectTypes(index, null), true);
	}

	/** The core globals; one per name and types (each core file declares the global types it names). */
	public Collection<PropertyElement> getCoreGlobals(Project project, String fileURI) {
		Map<String, PropertyElement> result = new LinkedHashMap<>();
		for (PropertyElement p : members(coreTypes(), JSTypeUtil.getDefaultGlobalType())) {
			result.putIfAbsent(p.getClass().getSimpleName() + p.getName() + p.getTypeNames(), p);
		}
		return result.values();
	}

	/** The globals the project's files define, less those of the file asked about. */
	public Collection<PropertyElement> getGlobals(Index index, Project project, String fileURI) {
		return members(projectTypes(index, fileURI), JSTypeUtil.getDefaultGlobalType());
	}

	public Collection<PropertyElement> getTypeMembers(Index index, String typeName) {
		return members(allTypes(index), typeName);
	}

	public Collection<PropertyElement> getTypeMembers(Index index, List<String> typeNames) {
		List<TypeElement> types = allTypes(index);
		return typeNames.stream().flatMap(name -> members(types, name).stream()).collect(Collectors.toList());
	}

	public Collection<PropertyElement> getTypeMembers(Index index, String typeName, String memberName) {
		return getTypeMembers(index, typeName).stream().filter(p -> memberName.equals(p.getName()))
				.collect(Collectors.toList());
	}

	/** The members of the type and its ancestors (but Object), constructors left out. */
	public Collection<PropertyElement> getTypeProperties(Index index, String typeName) {
		List<String> names = getTypeAncestorNames(index, typeName);
		names.remove("Object");
		names.add(0, typeName);
		return getTypeMembers(index, names).stream()
				.filter(p -> !(p instanceof FunctionElement && ((FunctionElement) p).isConstructor())).collect(Collectors.toList());
	}

	/** The super types of the type, nearest first, without the type itself; a new list. */
	public List<String> getTypeAncestorNames(Index index, String typeName) {
		List<TypeElement> types = allTypes(index);
		List<String> result = new ArrayList<>();
		List<String> queue = new ArrayList<>(List.of(typeName));
		while (!queue.isEmpty()) {
			String name = queue.remove(0);
			for (TypeElement type : types) {
				if (name.equals(type.getName())) {
					for (String parent : type.getParentTypes()) {
						if (!parent.equals(typeName) && !result.contains(parent)) {
							result.add(parent);
							queue.add(parent);
						}
					}
				}
			}
		}
		return result;
	}

	/** The functions of the types, type names compared ignoring case ("window" is Window). */
	public List<FunctionElement> getFunctions(Index index, List<String> typeNames) {
		return allTypes(index).stream().filter(t -> typeNames.stream().anyMatch(t.getName()::equalsIgnoreCase))
				.flatMap(t -> t.getProperties().stream()).filter(p -> p instanceof FunctionElement)
				.map(p -> (FunctionElement) p).collect(Collectors.toList());
	}

	/** The functions of the type with that name, or (exact false) whose name starts with it. */
	public List<FunctionElement> getFunctions(Index index, String typeName, String name, boolean exact) {
		return getFunctions(index, List.of(typeName)).stream()
				.filter(f -> exact ? f.getName().equals(name) : f.getName().startsWith(name)).collect(Collectors.toList());
	}

	/** The folders under cloudfunctions-aliyun/ and cloudfunctions-tcb/. */
	public Collection<String> getCloudFunctions(Index index, URI projectURI) {
		return (index != null ? index : IndexManager.instance().getIndex(projectURI)).getCloudFunctions();
	}

	public boolean isBigProject(Index index) {
		return index.getFileCount() > BIG_PROJECT_FILES;
	}

	/** The cached proposals of the files whose URI strings are given. */
	public Collection<ICompletionProposal> getAllCacheProposals(Index index, Set<String> fileURIs) {
		return JSIndexCacher.getInstance().getProposals(index, fileURIs, null);
	}

	/** The cached proposals of every file of the project, less the document's own when excludeCurrent. */
	public Collection<ICompletionProposal> getAllCacheProposals(Index index, boolean excludeCurrent) {
		String current = excludeCurrent && fDocument != null && fDocument.getURI() != null ? fDocument.getURI().toString()
				: null;
		return JSIndexCacher.getInstance().getProposals(index, null, current);
	}

	private List<TypeElement> coreTypes() {
		String scope = fProject == null ? "js" : fProject.getFullCompletionScopes();
		scope = scope.substring(scope.lastIndexOf('/') + 1).replaceFirst("\\.js$", "").toLowerCase();
		List<TypeElement> result = new ArrayList<>();
		for (Map.Entry<String, List<TypeElement>> e : IndexManager.instance().getCoreIndex().getFileTypes().entrySet()) {
			String name = new File(URI.create(e.getKey())).getName().toLowerCase().split("[-.]")[0];
			if ("js".equals(name) || scope.equals(name)) {
				result.addAll(e.getValue());
			}
		}
		return result;
	}

	private List<TypeElement> projectTypes(Index index, String excludedFile) {
		List<TypeElement> result = new ArrayList<>();
		if (index != null && index != IndexManager.instance().getCoreIndex()) {
			for (Map.Entry<String, List<TypeElement>> e : index.getFileTypes().entrySet()) {
				if (!e.getKey().equals(excludedFile)) {
					result.addAll(e.getValue());
				}
			}
		}
		return result;
	}

	private List<TypeElement> allTypes(Index index) {
		List<TypeElement> result = coreTypes();
		result.addAll(projectTypes(index, null));
		return result;
	}

	private static List<PropertyElement> members(List<TypeElement> types, String typeName) {
		return types.stream().filter(t -> t.getName().equals(typeName)).flatMap(t -> t.getProperties().stream())
				.collect(Collectors.toList());
	}

	/** One type per name holding the members and super types of every part of that name. */
	private static List<TypeElement> merge(List<TypeElement> types, boolean dropGlobal) {
		Map<String, TypeElement> merged = new LinkedHashMap<>();
		for (TypeElement type : types) {
			if (dropGlobal && JSTypeUtil.getDefaultGlobalType().equals(type.getName())) {
				continue;
			}
			TypeElement m = merged.computeIfAbsent(type.getName(), TypeElement::new);
			if (m.getDescription() == null) {
				m.setDescription(type.getDescription());
			}
			m.setIsInternal(m.isInternal() || type.isInternal());
			m.setIsDeprecated(m.isDeprecated() || type.isDeprecated());
			type.getParentTypes().forEach(m::addParentType);
			type.getProperties().forEach(m.getProperties()::add);
		}
		return new ArrayList<>(merged.values());
	}
}
