/*
 * Builds completion proposals for the names declared in the scope at the caret and in each
 * enclosing scope, walking outward through getParentScope. It first locates the global scope from
 * the active node and adds an "arguments" entry when the caret sits in a nested scope. Each symbol
 * is then turned into a PropertyElement by full type inference until a time budget runs out; after
 * that, a cheaper inference over the symbol's assigned values is used. For documents that belong
 * to a project, the walk stops before the global scope unless the constructor flag asks for global
 * symbols.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSimpleNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** 将作用域的变量补充到补全列表中 */
public class AddSymbolInScopeStrategy extends CommonStrategy {
  /**
   * Budget in milliseconds, measured from the start of the scope walk. Once it is exceeded, every
   * remaining symbol in this and all outer scopes uses the simple inference path, because the flag
   * is never turned back on.
   */
  public static final long MAX_SYMBOL_IN_SCOPE_COST_TIME = 100L;

  /**
   * When true, the global scope is also walked for project-backed documents; the default
   * constructor leaves it false.
   */
  private boolean fIncludeGlobalSymbol = false;

  public AddSymbolInScopeStrategy() {}

  public AddSymbolInScopeStrategy(boolean includeGlobalSymbol) {
    this.fIncludeGlobalSymbol = includeGlobalSymbol;
  }

  /** 在函数作用域内补充 arguments 对象 */
  private void addFnArgsSymbol(Collection<ICompletionProposal> result, int offset) {
    String argument = "arguments";
    // Added whenever the caret is in a non-global scope; the offset argument plays no part.
    result.add(createCompletion(argument, "arguments object", "object", Completion.Type.ATTRIBUTE, -1));
  }

  @Override
  protected void doCompute(
      Collection<ICompletionProposal> result, LocationInfo location, int offset) {
    AssistHelper.checkState();
    if (location.activeNode == null) {
      return;
    }
    TimeLogUtils log = TimeLogUtils.getTimeLog();
    JSScope globalScope = ParseUtil.getGlobalScope(location.activeNode);
    log.logTaskCostTime("建立符号表", true);
    long startTime = 0;
    if (globalScope != null) {
      JSScope localScope = globalScope.getScopeAtOffset(offset);
      // A scope at the offset that differs from the global one means the caret is inside a nested
      // scope, where `arguments` is available.
      if (localScope != globalScope) {
        addFnArgsSymbol(result, offset);
      }
      // A project whose isNull() is true counts as outside the workspace; only then, or with
      // fIncludeGlobalSymbol, does the loop go on into the global scope.
      boolean isWorkspaceFile = !getProject().isNull();
      log = TimeLogUtils.getTimeLog();
      // Anchors the time budget checked for each symbol, so scope-table building above does not
      // count against it.
      startTime = System.currentTimeMillis();
      boolean inferrerPropertyType = true;
      // 如果在workspace中则不需获取全局的变量了
      while (localScope != null
          && (!isWorkspaceFile || fIncludeGlobalSymbol || localScope != globalScope)) {
        List<String> symbols = localScope.getLocalSymbolNames();
        JSAssistSymbolTypeInferrer inferrer =
            new JSAssistSymbolTypeInferrer(localScope, getProject(), getDocument(), false);
        JSSimpleNodeTypeInferrer simpleInferrer =
            new JSSimpleNodeTypeInferrer(localScope, getProject(), getDocument());
        for (String symbol : symbols) {
          AssistHelper.checkState();
          long timeGap = System.currentTimeMillis() - startTime;
          // 超过耗时上限后改用简单的类型推导
          if (inferrerPropertyType && timeGap > MAX_SYMBOL_IN_SCOPE_COST_TIME) {
            inferrerPropertyType = false;
          }
          if (inferrerPropertyType) {
            // Full inference path: a symbol whose element comes back null is dropped, whereas the
            // fallback path below always adds an entry.
            PropertyElement prop = inferrer.getSymbolPropertyElement(symbol);
            if (prop != null) {
              result.add(createCompletion(prop));
            }
            continue;
          }
          // Fallback path: the first function value found wins and stops the scan, so type names
          // gathered from earlier values are discarded. For example, values [number literal,
          // function] yield a FunctionElement with no number type. Otherwise the union of simple
          // types from all values becomes the signature.
          JSPropertyCollection property =
              inferrer.getSymbolProperty(localScope.getObject(), symbol);
          PropertyElement prop = null;
          // A set, so a type inferred from several values is applied only once.
          Set<String> typeNames = new HashSet<String>();
          for (JSNode value : property.getValues()) {
            if (!(value instanceof JSFunctionNode)) {
              List<String> _typeNames = simpleInferrer.getTypes(value);
              typeNames.addAll(_typeNames);
            } else {
              prop = new FunctionElement();
              DocumentationBlock block = value.getDocumentation();
              if (block != null) {
                JSTypeUtil.applyDocumentation((FunctionElement) prop, value, block);
              }
              break;
            }
          }
          if (prop == null) {
            prop = new PropertyElement();
            for (String typeName : typeNames) {
              JSTypeUtil.applySignature(prop, typeName);
            }
          }

          // The name always comes from the scope's symbol list, whatever the element held before.
          prop.setName(symbol);
          result.add(createCompletion(prop));
        }
        // Walking outward; the loop ends at a null parent, or at the global scope when it is
        // excluded.
        localScope = localScope.getParentScope();
      }
      log.logTaskCostTime("查询变量类型", true);
    }
  }
  
  @Override
  public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
	  // This strategy provides no function detail.
	  return null;
  }
}
