/*
 * Proposes the members reachable through `this` at the caret, following one of three paths. When
 * the location carries a context string, it infers the type of the left side of the property
 * access and lists that type's members. At the top level, it lists Window members. Otherwise, it
 * gathers the enclosing function and any sibling functions whose names share the same leading
 * segment, collects their `this.x = ...` assignments, infers each right-hand side, and proposes
 * the results followed by the members of Object. addTypeProposals resolves a type together with
 * its index ancestors in a single member query.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.ThisAssignmentCollector;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** js添加this的属性 */
public class AddThisPropertyStrategy extends CommonStrategy {

  /**
   * The offset is unused; the type and all its index ancestors are queried together.
   */
  private void addTypeProposals(
      Collection<ICompletionProposal> result, int offset, String type) {
    // 如果存在父类型则可以看到父类提供的属性
    List<String> clazzList = new ArrayList<String>();
    clazzList.add(type);
    // Unlike CommonStrategy.getParentTypes, Object is kept in the ancestor list here.
    List<String> parentClazzList = indexHelper.getTypeAncestorNames(getIndex(), type);
    if (!CollectionsUtil.isEmpty(parentClazzList)) {
      clazzList.addAll(parentClazzList);
    }
    Collection<PropertyElement> properties = indexHelper.getTypeMembers(getIndex(), clazzList);
    if (!CollectionsUtil.isEmpty(properties)) {
      for (PropertyElement property : properties) {
        result.add(createCompletion(property));
      }
    }
  }

  @Override
  protected void doCompute(
      Collection<ICompletionProposal> result, LocationInfo location, int offset) {
    AssistHelper.checkState();
    // The context path always returns early, so neither the function scan nor the Object members
    // apply to it, even when no property node is found.
    if (StringUtil.isNotEmpty(location.context)) {
      // 按上下文类型提示this提供的属性
      JSAssistNodeTypeInferrer infer =
          new JSAssistNodeTypeInferrer(
              ParseUtil.getGlobalScope(location.activeNode), getProject(), getDocument());
      infer.setContextType(location.context);
      JSGetPropertyNode getPropertyNode =
          ParseUtil.getGetPropertyNode(location.activeNode, location.statement);
      if (getPropertyNode != null) {
        List<TypeElement> types = infer.getTypes(getPropertyNode.getLeftHandSide());
        for (TypeElement type : types) {
          // 有做特殊处理的类型
          if (type.hasProperties()) {
            for (PropertyElement property : type.getProperties()) {
              result.add(createCompletion(property, -1));
            }
          } else {
            addTypeProposals(result, offset, type.getName());
          }
        }
      }
      return;
    }
    IParseNode activeNode = location.activeNode;
    // At the parse root no function encloses the caret, so `this` is treated as the Window object.
    if (activeNode instanceof JSParseRootNode) {
      addTypeProposals(result, offset, "Window");
      return;
    }
    // 根据所在的函数名搜索同名绑定的函数，从中获取属性列表
    JSFunctionNode currentFunctionNode = ParseUtil.getContainerFunction((JSNode) activeNode);
    String functionName = ParseUtil.getFunctionName(currentFunctionNode);
    if (functionName != null) {
      // Both this name and each sibling's name at the comparison below pass through
      // StringUtil.dotFirst, so they compare in the same form.
      functionName = StringUtil.dotFirst(functionName);
      functionName = functionName.trim();
      // An empty name is treated as anonymous. The name "this" moves the search one function
      // further out, using that function's name instead.
      if (functionName.length() == 0) functionName = null;
      else if ("this".equals(functionName)) {
        currentFunctionNode = ParseUtil.getContainerFunction(currentFunctionNode);
        functionName = ParseUtil.getFunctionName(currentFunctionNode);
        if (functionName != null) functionName = StringUtil.dotFirst(functionName).trim();
      }
    }

    List<JSFunctionNode> functionsToAnalyze = Collections.emptyList();

    // Anonymous function: only its own body is scanned. With no enclosing function, nothing is
    // scanned and only the Object members are added.
    if (functionName == null) {
      if (currentFunctionNode != null) {
        functionsToAnalyze = Arrays.asList(currentFunctionNode);
      }
    } else {
      // Parents of type ASSIGN are skipped so that functions held in assignments are compared with
      // the siblings of that assignment.
      IParseNode parent = currentFunctionNode.getParent();
      // Stepping past an assignment searches among its siblings.
      if (parent.getNodeType() == JSNode.ASSIGN)
        parent = parent.getParent();
      IParseNode[] children = parent.getChildren();
      functionsToAnalyze = new LinkedList<JSFunctionNode>();
      for (int i = 0; i < children.length; i++) {
        String childName = null;
        IParseNode childNode = children[i];
        JSFunctionNode jsFunctionNode = null;
        // 命名函数
        if (childNode instanceof JSFunctionNode) {
          jsFunctionNode = (JSFunctionNode) childNode;
          childName = jsFunctionNode.getNameNode().getName();
          // 赋值函数
        } else if (childNode.getNodeType() == JSNode.ASSIGN) {
          JSAssignmentNode assignmentNode = (JSAssignmentNode) childNode;
          IParseNode rightHandSide = assignmentNode.getRightHandSide();
          if (rightHandSide instanceof JSFunctionNode) {
            jsFunctionNode = (JSFunctionNode) rightHandSide;
            childName = ParseUtil.getAssignmentLeftNodeName(assignmentNode);
          }
        }
        if (childName != null
            && jsFunctionNode != null
            && StringUtil.dotFirst(childName).equals(functionName))
          functionsToAnalyze.add(jsFunctionNode);
      }
    }
    for (JSFunctionNode function : functionsToAnalyze) {
      AssistHelper.checkState();
      // 找出函数内对this属性的赋值

      ThisAssignmentCollector collector = new ThisAssignmentCollector();
      function.getBody().accept(collector);
      List<JSAssignmentNode> assignments = collector.getAssignments();
      // Functions without any `this` assignment contribute nothing.
      if (CollectionsUtil.isEmpty(assignments)) continue;
      JSScope globalScope = ParseUtil.getGlobalScope(location.activeNode);
      if (globalScope == null) continue;
      // Inference runs in the scope at the caret, not in the scope of the function being analysed.
      JSScope localScope = globalScope.getScopeAtOffset(offset);
      // 获取右边的类型
      for (JSAssignmentNode assignment : assignments) {
        IParseNode lhs = assignment.getLeftHandSide(); // this.xxx
        IParseNode rhs = assignment.getRightHandSide();
        // The last child of `this.xxx` supplies the proposed name.
        String name = lhs.getLastChild().getText();
        // 需要做类型推导
        JSAssistNodeTypeInferrer nodeInferrer =
            new JSAssistNodeTypeInferrer(localScope, getProject(), getDocument());
        ((JSNode) rhs).accept(nodeInferrer);
        List<String> types = nodeInferrer.getTypeNames();
        PropertyElement property = new PropertyElement();
        // Any "Function" among the inferred types makes this a FunctionElement, so
        // createCompletion marks it as a function; all inferred types are still recorded.
        if (CollectionsUtil.isNotEmpty(types) && types.contains("Function"))
          property = new FunctionElement();
        property.setName(name);
        if (!CollectionsUtil.isEmpty(types)) {
          for (String type : types) property.addType(type);
        }
        result.add(createCompletion(property));
      }
    }
    // 给出object属性提示
    addTypeProposals(result, offset, "Object");
  }
  
  @Override
  public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
	  return null;
  }
}
