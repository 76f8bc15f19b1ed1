/*
 * Proposes, for a caret inside one or more with(...) blocks, the members of each with expression's
 * inferred types. Each containing with node is polled from the queue, and its expression is
 * inferred in the scope where the expression starts. Types that carry their own properties are
 * listed directly. Named types are resolved through the index, with relevance falling for each
 * later type.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSWithNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** 补全 with(obj) {} 块内部的 obj 属性 */
public class AddWithPropertyStrategy extends CommonStrategy {

  @Override
  protected void doCompute(
      Collection<ICompletionProposal> result, LocationInfo location, int offset) {
    AssistHelper.checkState();
    if (location.activeNode == null || !(location.activeNode instanceof JSNode)) {
      return;
    }
    JSNode tNode = (JSNode) location.activeNode;
    Queue<JSWithNode> quene = ParseUtil.getContainingWithNodes(tNode);
    while (!quene.isEmpty()) {
      JSWithNode withNode = quene.poll();
      if (withNode != null) {
        IParseNode exprNode = withNode.getExpression();
        if (exprNode instanceof JSNode) {
          // Uses the scope at the expression's own start, so the names in the expression resolve
          // where the with statement is written.
          JSScope localScope = ParseUtil.getScopeAtOffset(exprNode, exprNode.getStartingOffset());
          JSAssistNodeTypeInferrer typeInferrer =
              new JSAssistNodeTypeInferrer(localScope, getProject(), getDocument());
          typeInferrer.visit((JSNode) exprNode);
          List<TypeElement> types = typeInferrer.getTypes();
          // Resets for each with node and drops by 100 per type. For example, the first type gets
          // MAX_VALUE, its parent type MAX_VALUE-99 (see addTypePropertiesByIndex), and the second
          // type MAX_VALUE-100.
          int relevance = Integer.MAX_VALUE;
          for (TypeElement type : types) {
            if (!type.hasProperties()) {
              if (StringUtil.isNotEmpty(type.getName())) {
                addTypePropertiesByIndex(result, type.getName(), offset, relevance, null);
              }
            } else {
              for (PropertyElement property : type.getProperties()) {
                // Properties from types with their own property list get no relevance, unlike
                // index-resolved ones.
                result.add(createCompletion(property));
              }
            }
            relevance -= 100;
          }
        }
      }
    }
  }
  
  @Override
  public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
	  return null;
  }
}
