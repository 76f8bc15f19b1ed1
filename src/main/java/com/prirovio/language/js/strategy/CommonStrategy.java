/*
 * Base for the completion strategies. It stores the document, project, options and index helper,
 * and forwards init and setIndexHelper to any dependent strategies. compute lets a subclass fill a
 * HashSet through doCompute. createCompletion turns a PropertyElement into a Completion, choosing
 * function or attribute type, snippet ids and whether assist reopens. The index helpers walk a
 * type's ancestor chain, either to add proposals or to return signature details for the method
 * named at the caret.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.JSCompletionInfo;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.IFilter;
import io.dcloud.core.util.ChainedFilter;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.rule.JSContentAssistRules;
import io.dcloud.editor.js.sdoc.model.Usage;
import io.dcloud.index.core.Index;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public abstract class CommonStrategy implements IStrategy {
  /**
   * Drops members marked internal.
   */
  protected static final IFilter<PropertyElement> isVisibleFilter =
      new IFilter<PropertyElement>() {
        @Override
        public boolean include(PropertyElement item) {
          return !item.isInternal();
        }
      };
  /**
   * Drops constructors; non-function properties always pass.
   */
  protected static final IFilter<PropertyElement> isNotConstructorFilter =
      new IFilter<PropertyElement>() {
        @Override
        public boolean include(PropertyElement item) {
          if (!(item instanceof FunctionElement)) return true;
          return !((FunctionElement) item).isConstructor();
        }
      };
  /**
   * Must be set through setIndexHelper before any index lookup, since every type helper
   * dereferences it.
   */
  protected JSIndexQueryHelper indexHelper;
  private TextDocument fDocument;
  private Project fProject;
  private Options fOption;

  @Override
  public void setIndexHelper(JSIndexQueryHelper indexHelper) {
    this.indexHelper = indexHelper;
    // Each dependency receives the same helper after this strategy stores its own.
    for (IStrategy s : getDependStrategies()) s.setIndexHelper(indexHelper);
  }

  @Override
  public IStrategy[] getDependStrategies() {
    return new IStrategy[0];
  }

  /**
   * Must run before compute, because createCompletion and the index helpers read the document and
   * project stored here.
   */
  @Override
  public void init(Options option, TextDocument document, Project project) {
    this.fDocument = document;
    this.fProject = project;
    this.fOption = option;
    for (IStrategy s : getDependStrategies()) s.init(option, document, project);
  }

  @Override
  public Collection<ICompletionProposal> compute(LocationInfo location, int offset) {
    // A set, so proposals equal under Completion's equals and hashCode appear once.
    Collection<ICompletionProposal> result = new HashSet<ICompletionProposal>();
    doCompute(result, location, offset);
    return result;
  }
  
  public void funcDetail(LocationInfo location, int offset) {
	    // The returned details are discarded.
	    getFuncDetail(location, offset); 
  }
  
  @Override
  abstract public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset);

  protected abstract void doCompute(
      Collection<ICompletionProposal> result, LocationInfo location, int offset);

  /**
   * True only for functions whose owning type is a key in reOpenContentAssistRules and whose name
   * is in that key's list.
   */
  private boolean isApplyNeedReContentAssist(PropertyElement property) {
    if (!(property instanceof FunctionElement)) return false;
    FunctionElement f = (FunctionElement) property;
    if (StringUtil.isNotEmpty(f.getOwningType())
        && StringUtil.isNotEmpty(f.getName())
        && JSContentAssistRules.reOpenContentAssistRules.containsKey(f.getOwningType())
        && JSContentAssistRules.reOpenContentAssistRules.get(f.getOwningType()).contains(f.getName())) return true;
    return false;
  }

  protected Completion createCompletion(PropertyElement property) {
    return this.createCompletion(property, -1);
  }

  protected Completion createCompletion(PropertyElement property, int priority) {
    Completion.Type type = Completion.Type.ATTRIBUTE;
    boolean needReOpenContentAssist = isApplyNeedReContentAssist(property);
    Completion completion =
        createCompletion(
            property.getDisplayName(),
            property.getDescription(),
            property.getSource(),
            type,
            -1);
    completion.info = new JSCompletionInfo(property);
    completion.triggerAssist = needReOpenContentAssist;
    // Only positive priorities override the -1 given at creation. Index relevance such as
    // Integer.MAX_VALUE applies; the default -1 does not.
    if (priority > 0) completion.priority = priority;
    if (property instanceof FunctionElement) {
      completion.type = Completion.Type.FUNCTION;
      FunctionElement fn = (FunctionElement) property;
      List<ParameterElement> params = fn.getParameters();
      // Only single-parameter functions with exactly one parameter type, in UniApp_Vue projects,
      // get a snippet. A required "...Options" type gets the JSON-object snippet and reopens
      // assist; a Function type gets a callback snippet and does not. Other shapes keep the
      // rule-based triggerAssist.
      if(params.size()==1) {
          ParameterElement param = params.get(0);
          List<String> types = param.getTypes();
          if(types.size()==1 && getProject().hasNature("UniApp_Vue")) {
              String typeName = types.get(0);
              if(typeName.endsWith("Options") && Usage.fromName(param.getUsage())== Usage.REQUIRED) {
                  completion.applySnippetId = "_json_object.js";
                  completion.triggerAssist = true;
              }else if(typeName.startsWith("Function")) {                 
                  completion.applySnippetId = "_func_callback.js"; 
                  completion.triggerAssist = false;
              }
          }
      }
    } else {
      // Non-function properties in an object-property location get the property-callback snippet;
      // a function-like type below can replace it.
      if (StringUtil.isNotEmpty(getDocument().getLocationType())
          && getDocument().getLocationType().contains("object.property.js")) {
        completion.applySnippetId = "_object_property_callback.js"; // 快捷代码块
        completion.triggerAssist = true;
      }
      if (!property.getTypeNames().isEmpty()) {
        for (String typeName : property.getTypeNames()) {
          // Matches "Function", "Function<..." and "Function(...". The loop breaks at the first
          // match. When that type is the only one, the snippet becomes a comma-separated list of
          // four ids and assist is not reopened.
          if (typeName.equals("Function")
              || typeName.startsWith("Function<")
              || typeName.startsWith("Function(")) {
            completion.type = Completion.Type.FUNCTION;
            if (StringUtil.isNotEmpty(getDocument().getLocationType())
                && property.getTypeNames().size() == 1
                && getDocument()
                    .getLocationType()
                    .contains("object.property.js")) {
              completion.applySnippetId =
                  "_object_func_callback.js,_object_func_callback_arrow.js,_object_func_callback_method.js,_object_property_callback.js";
              completion.triggerAssist = false;
            }
            break;
          }
        }
      }
    }
    return completion;
  }

  /**
   * Queries the whole ancestor chain at once and keeps members matching the active node's text.
   * Each parameter becomes "name~~~types~~~desc", where types is the list's toString, such as
   * "[String]". initOffset is the active node's end offset. Every filtered member name, not only
   * matches, goes into filterProperties.
   */
  protected List<HashMap<String, Object>> findTypePropertiesByIndex(String typeName, int offset, LocationInfo location, Set<String> filterProperties) {
    Index index = getIndex();
    List<String> allTypes = getParentTypes(typeName, index);
    Collection<PropertyElement> properties = indexHelper.getTypeMembers(index, allTypes);

    List<PropertyElement> props =
        CollectionsUtil.filter(properties, new ChainedFilter(isNotConstructorFilter, isVisibleFilter));
    props = ParseUtil.filterParentProperty(allTypes, props);
    String methodName = location.activeNode.getText();
    Integer endOffset = location.activeNode.getEndingOffset();
    List<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
    for (PropertyElement property : props) {
    	if (property instanceof FunctionElement && property.getName().equals(methodName)) {
    		HashMap<String,Object> funcInfo = new HashMap<String,Object>();
    		List<String> parametersInfo = new ArrayList<String>();
    		List<ParameterElement> parameters = ((FunctionElement) property).getParameters();
    		for(ParameterElement element : parameters) {
    			String parameterName = element.getName();
    			String parameterTypes = element.getTypes().toString();
    			String parameterDesc = element.getDescription();
    			parametersInfo.add(parameterName+"~~~"+parameterTypes+"~~~"+parameterDesc);
    		}
    		List<String> returnTypes = ((FunctionElement) property).getReturnTypeNames();
    		String returnString = returnTypes.toString();
    		funcInfo.put("methodName", methodName);
    		funcInfo.put("parametersInfo", parametersInfo);
    		funcInfo.put("returnTypes", returnString);
    		funcInfo.put("initOffset", endOffset);
    		result.add(funcInfo);
    	}
    	if (filterProperties != null) filterProperties.add(property.getName());
    }
    return result;
  }
  
  /**
   * Queries one type at a time so relevance can fall by 99 per ancestor level. For example, 1000
   * gives the type 1000, its parent 901 and its grandparent 802.
   */
  protected void addTypePropertiesByIndex(
          Collection<ICompletionProposal> proposals, String typeName, int offset, int relevance, Set<String> filterProperties) {
    Index index = getIndex();
    List<String> allTypes = getParentTypes(typeName, index);
    // 越靠前的类型，其属性优先级越高
    for (String childType : allTypes) {
      Collection<PropertyElement> properties = indexHelper.getTypeMembers(index, childType);

      List<PropertyElement> props =
          CollectionsUtil.filter(properties, new ChainedFilter(isNotConstructorFilter, isVisibleFilter));
      props = ParseUtil.filterParentProperty(allTypes, props);
      for (PropertyElement property : props) {
        proposals.add(createCompletion(property, relevance));
        if (filterProperties != null) filterProperties.add(property.getName());
      }
      relevance -= 99;
    }
  }

  /**
   * Returns the type first, then its index ancestors with one "Object" entry removed. For example,
   * "Foo" with ancestors [Bar, Object] gives [Foo, Bar].
   */
  protected List<String> getParentTypes(String typeName, Index index) {
    // 获取所有type的父级type列表
    List<String> allTypes = indexHelper.getTypeAncestorNames(index, typeName);
    if (CollectionsUtil.isNotEmpty(allTypes)) {
      // 不包含Object的属性
      allTypes.remove("Object");
    }
    allTypes.add(0, typeName);
    return allTypes;
  }

  protected Completion createCompletion(
      String name, String description, String filepath, Completion.Type type, int priority) {
    Completion c = Completion.create(type, name, description, filepath, -1, priority);
    return c;
  }

  protected TextDocument getDocument() {
    return fDocument;
  }

  protected Project getProject() {
    return fProject;
  }

  protected Options getOption() {
    return fOption;
  }

  protected URI getURI() {
    return getDocument().getURI();
  }

  protected Index getIndex() {
    // Every index lookup goes through the project passed to init.
    return getProject().getIndex();
  }
}
