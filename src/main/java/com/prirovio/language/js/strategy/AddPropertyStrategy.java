/*
 * Offers member completions after a property access by inferring the types of the object on the
 * left and listing each type's members. doCompute and getFuncDetail share the same inference. When
 * index types are included, both extend the type list before walking it once per type name: window
 * members, HTMLElement for Node in web projects, this members, then Object. The this-property and
 * core-library strategies are held as dependencies and called directly for this and window.
 * doCompute finally appends cached proposals from related scripts.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 将属性添加到候选列表中
 */
public class AddPropertyStrategy extends CommonStrategy {

	/**
	 * When false, the window, HTMLElement, this and Object additions and the related-script
	 * proposals are all skipped, and Object is removed from parent types.
	 */
	private boolean fIncludeIndexType = true;
	private IStrategy fThisPropertyStrategy;
	private IStrategy fCoreLibraryStrategy;

	public AddPropertyStrategy() {
		this.fThisPropertyStrategy = new AddThisPropertyStrategy();
		// The core library strategy gets ALL, so window completion covers classes, constructors,
		// functions and properties.
		this.fCoreLibraryStrategy = new AddCoreLibraryStrategy(AddCoreLibraryStrategy.ALL);
	}

	public AddPropertyStrategy(boolean includeIndexType) {
		this();
		fIncludeIndexType = includeIndexType;
	}

	@Override
	public IStrategy[] getDependStrategies() {
		// Both helper strategies are reported as dependencies of this one.
		return new IStrategy[] { getThisPropertyStrategy(),
				getCoreLibraryStrategy() };
	}

	private IStrategy getThisPropertyStrategy() {
		return fThisPropertyStrategy;
	}

	protected IStrategy getCoreLibraryStrategy() {
		return fCoreLibraryStrategy;
	}
	
	//在脚本处引入的html，也应该在候选列表中 
	private void addAllRelationProposals(Collection<ICompletionProposal> proposals) {
		Collection<ICompletionProposal> allProposals =null;
		// Nothing is added when the project is a null object.
		if(getProject().isNull()){
			return;
		}
		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		boolean bigProject = indexHelper.isBigProject(getIndex());
		try {
			// A big project loads cached proposals only for related files: the current file, the
			// HTML files that reference it, and every script referenced by one of those HTML
			// files. Smaller projects load the whole cache.
			if(bigProject){
				URI uri = getURI();
				Set<String> locations = new HashSet<String>();
				String currentLocation =getProject().getURI().relativize(uri).toString();
				locations.add(currentLocation);
				HTMLIndexQueryHelper referQuery = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
				if(referQuery!=null){
					Map<String, Set<String>> jsReferences = referQuery.getJSReferences(getIndex());
					if(jsReferences !=null){
						// jsReferences is keyed by script URI, so this lookup yields the HTML
						// files that include the current script.
						Set<String> htmlFiles = jsReferences.get(uri.toString());
						if (CollectionsUtil.isNotEmpty(htmlFiles)) {
							locations.addAll(htmlFiles);
						}
						for(Map.Entry<String, Set<String>> entry :jsReferences.entrySet()){
							for(String htmlFile :locations){
								if(entry.getValue().contains(htmlFile)){
									locations.add(entry.getKey());
									// Breaking right after the add stops iterating locations once
									// it has changed, which avoids a
									// ConcurrentModificationException.
									break;
								}
							}
						}
					}
				}
				Set<String> absLocations = new HashSet<String>();
				for(String location :locations){
					// Relative locations are resolved against the project URI; keys that are
					// already absolute URIs resolve to themselves.
					absLocations.add(getProject().getURI().resolve(location).toString());
				}
				allProposals = indexHelper.getAllCacheProposals(getIndex(), absLocations);
			}else{
				allProposals = indexHelper.getAllCacheProposals(getIndex(), false);
			}
		} catch (Exception e) {
			// Any failure while gathering related files falls back to the same full-cache query
			// that small projects use.
			allProposals = indexHelper.getAllCacheProposals(getIndex(), false);
		}
		for(ICompletionProposal proposal : allProposals){
			if(!(proposal instanceof Completion)){
				continue;
			}
			Completion c = (Completion) proposal;
			// Each cached Completion is marked with priority -1 before being added; other proposal
			// kinds are dropped.
			c.priority = -1;
			proposals.add(c);
		}
		timeLog.logTaskCostTime("加入所有的提示("+allProposals.size()+")", true);
	}

	private void addWindowProperties(Collection<ICompletionProposal> proposals,
			IParseNode leftHandSide, LocationInfo location, int offset) {
		if (leftHandSide == null) {
			return;
		}
		// Only an identifier whose text is window, in any letter case, pulls in the core library's
		// full completion list.
		if (leftHandSide instanceof JSIdentifierNode) {
			String objectName = leftHandSide.getText();
			if (StringUtil.isEmpty(objectName)) {
				return;
			}
			//针对具体情况进行处理。
			if ("window".equals(objectName.toLowerCase())) {
				proposals.addAll(getCoreLibraryStrategy().compute(location,
						offset));
			}
		}
	}
	
	private void addWindowFunctions(List<HashMap<String, Object>> funcInfos,
			LocationInfo location, int offset) {
		// The core library strategy's getFuncDetail returns null, so the null check leaves
		// funcInfos unchanged.
		List<HashMap<String, Object>> windowFuncInfos = getCoreLibraryStrategy().getFuncDetail(location,
				offset);
		if (windowFuncInfos != null) {
			funcInfos.addAll(windowFuncInfos);
		}
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		JSGetPropertyNode node = ParseUtil.getGetPropertyNode(
				location.activeNode, location.statement);
		// Infers the possible types of the object to the left of the property access at this
		// offset.
		List<TypeElement> typeElements =ParseUtil.getParentObjectTypes(
				getProject(),getDocument(),location.activeNode, node, offset, true,location.context);
		timeLog.logTaskCostTime("探测对象类型("+typeElements.size()+")["+StringUtil.join(",", new Object[] { typeElements })+"]",true);
		
		// An inferred Uni type marks the document with the uni.method.js location type.
		if (JSTypeUtil.hasContains(typeElements, "Uni")) {
			getDocument().addLocationType("uni.method.js");
		}
		List<HashMap<String, Object>> funcDetail = new ArrayList<HashMap<String, Object>>();
		
		if (fIncludeIndexType) {		
			// Window functions are tried only when at most two types were inferred.
			if(typeElements.size()<=2){ 
				addWindowFunctions(funcDetail, location, offset);
			}
			try {
				if(getProject()!=null){
					if(getProject().hasNature("com.aptana.projects.webnature")){
						if(JSTypeUtil.hasContains(typeElements, "Node")){
							typeElements.add(JSTypeUtil.createEmptyType("HTMLElement"));
						}
					}		
				}
			} catch (Exception e) {
			}
        // 对 this 类型的特殊处理.
			if(JSTypeUtil.hasContains(typeElements, "this")){
			}
        // 所有的都加入 Object
			typeElements.add(JSTypeUtil.createEmptyType("Object"));
		}
		Set<String> filterProperties = new HashSet<String>();
		Set<String> queryedType = new HashSet<String>();
		// Each distinct named type is searched in order, and the first one with any function
		// details wins. Object, appended last, is therefore consulted only when no earlier type
		// matches. The type names seen so far collect in filterProperties.
		for (TypeElement type : typeElements) { 
			if (StringUtil.isNotEmpty(type.getName())) {
				if (queryedType.contains(type.getName())) {
					continue;
				}
				filterProperties.add(type.getName());
				funcDetail = findTypePropertiesByIndex(type.getName(), offset,
						location, filterProperties);
				if (!funcDetail.isEmpty()) {
					return funcDetail;
				}
				queryedType.add(type.getName());
			}
		}
        return funcDetail;  
	}
	
	@Override
	protected void doCompute(Collection<ICompletionProposal> result,
			LocationInfo location, int offset) {
		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		JSGetPropertyNode node = ParseUtil.getGetPropertyNode(
				location.activeNode, location.statement);
		List<TypeElement> typeElements =ParseUtil.getParentObjectTypes(
				getProject(),getDocument(),location.activeNode, node, offset, true,location.context);
		timeLog.logTaskCostTime("探测对象类型("+typeElements.size()+")["+StringUtil.join(",", new Object[] { typeElements })+"]",true);
		
		if (JSTypeUtil.hasContains(typeElements, "Uni")) {
			getDocument().addLocationType("uni.method.js");
		}
		if (fIncludeIndexType) {		
			// Window members are added only when at most two types were inferred and one of them
			// is Window.
			if(typeElements.size()<=2){
				if (JSTypeUtil.hasContains(typeElements, "Window")) {
					addWindowProperties(result, node.getLeftHandSide(),
							location, offset);
					timeLog.logTaskCostTime("添加Window的方法和属性",true);
				}
			}
			try {
				if(getProject()!=null){
					// In web projects, a Node type also brings in HTMLElement members; exceptions
					// from the nature check are ignored.
					if(getProject().hasNature("Web")){
						if(JSTypeUtil.hasContains(typeElements, "Node")){
							typeElements.add(JSTypeUtil.createEmptyType("HTMLElement"));
						}
					}
				}
			} catch (Exception e) {
			}
        // 对 this 类型的特殊处理.
			if(JSTypeUtil.hasContains(typeElements, "this")){
				// A this type hands completion to the this-property strategy.
				result.addAll(getThisPropertyStrategy().compute(location, offset));
				timeLog.logTaskCostTime("添加This的方法和属性",true);
			}
        // 所有的都加入 Object
			typeElements.add(JSTypeUtil.createEmptyType("Object"));
		}
		int relevance =0;
		Set<String> filterProperties = new HashSet<String>();
		Set<String> queryedType = new HashSet<String>();
		for (TypeElement type : typeElements) { 
			// Members of any type other than Object get relevance 999 and Object's get 0, so a
			// string's own methods, for example, rank above those that every object shares.
			if(!"Object".equals(type.getName())){ 
				relevance = 999;
			}else{
				relevance = 0;
			}
			// Types without inline properties are looked up in the index once per name. Types with
			// inline properties add them directly and record each property name in
			// filterProperties.
			if (!type.hasProperties()) {
				if (StringUtil.isNotEmpty(type.getName())) {
					if (queryedType.contains(type.getName())) {
						continue;
					}
					filterProperties.add(type.getName());
					addTypePropertiesByIndex(result, type.getName(), offset,relevance,filterProperties);
					queryedType.add(type.getName());
				}
			} else {
				for (PropertyElement property : type.getProperties()) {
					result.add(createCompletion(property, relevance));
					filterProperties.add(property.getName());
				}
			}
		}
		timeLog.logTaskCostTime("添加索引结果集["+result.size()+"]",true);
		// Related-script proposals are appended after all type members, and only when index types
		// are included.
		if(fIncludeIndexType){
			addAllRelationProposals(result);
		}
	}
	
	

	/**
     * 获取父类型，不包含索引类型时去掉 Object
     */
    @Override
    protected List<String> getParentTypes(String typeName,Index index) {
    	// This matches doCompute and getFuncDetail, which append Object only when index types are
    	// included.
    	List<String> allTypes = super.getParentTypes(typeName,index);
    	if(!fIncludeIndexType){
    		allTypes.remove("Object");
    	}
    	return allTypes;
    }
}
