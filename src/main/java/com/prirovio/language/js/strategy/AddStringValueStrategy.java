/*
 * Supplies completion proposals when the caret is inside a JavaScript string value. doCompute runs
 * a fixed sequence of steps: Vuex member names taken from the store file that the project index
 * links to $store; special handlers chosen by the inferred node types (inline HTML, CSS, DOM and
 * attribute handlers); URI proposals when a parent type asks for them; one plain proposal per
 * inferred value; and package.json dependency names for require or import paths in cloud function
 * folders. Every step appends to the same result collection. Several steps also overwrite
 * location.range, so a later step can replace the range an earlier one chose.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.Options;
import com.prirovio.language.TextDocument;
import com.prirovio.language.css.CSSContentProcessor;
import com.prirovio.language.html.HTMLContentProcessor;
import com.prirovio.language.html.HTMLDocumentProvider;
import com.prirovio.language.html.HTMLVueContentProcessor;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.common.extensions.ISpecialListHandler;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ReturnTypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.htmlext.DomProperties;
import io.dcloud.editor.js.htmlext.IAttrNameAware;
import io.dcloud.editor.js.htmlext.IHTMLDomPropertiesAware;
import io.dcloud.editor.js.htmlext.IJSActivationCharAware;
import io.dcloud.editor.js.htmlext.IJSCurrentNodeAware;
import io.dcloud.editor.js.htmlext.IPropNameAware;
import io.dcloud.editor.js.inferencing.JSTypeMapper;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Completion strategy for string values. The five-argument createCompletion used by
 * addValueProposal is inherited, together with getProject, getDocument and getOption.
 */
public class AddStringValueStrategy extends CommonStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		AssistHelper.checkState();
		TimeLogUtils log = TimeLogUtils.getTimeLog();
		try {
			// 首先计算vuex
			doComputeVuex(result,location, offset);
			// 首先探测变量类型
			List<String> parentTypes = new ArrayList<>();
			// parentTypes starts empty and is filled by this call with the types of enclosing
			// expressions. Those types later select URI proposals and the virtual HTMLElement or
			// HTMLStyleObject types.
			Map<String, List<ValueElement>> nodeTypes = ParseUtil.infererCurrentNodeType(location.activeNode, offset,
					parentTypes, getProject(), getDocument());
			IdeLog.logInfo(null, "探测到当前的结点类型："+StringUtil.join(",", nodeTypes.keySet()));
			log.logTaskCostTime("探测当前结点类型", true);
			// 计算一些特殊结点列表
			doComputeSpecialProposals(location, offset, result, new ArrayList<>(nodeTypes.keySet()), parentTypes);
			log.logTaskCostTime("计算特殊列表", true);
			
			// 计算uri
			if(ParseUtil.isParentContainURIType(parentTypes)){
				doComputeURIProposals(result, offset, location.activeNode);
				log.logTaskCostTime("计算文件列表", true);
			}
			
			// Both the map and each value list may be empty. An empty list contributes nothing.
			if (!CollectionsUtil.isEmpty(nodeTypes)) {
				// 处理每个提取出来的类型
				Collection<List<ValueElement>> values = nodeTypes.values();
				for (List<ValueElement> valueList : values) {
					if (!CollectionsUtil.isEmpty(valueList)) {
						for (ValueElement value : valueList) {
							addValueProposal(value, offset, result);
						}
					}
				}
			}
			
			//模块依赖分析
			doComputeCloudFunctionDepends(result, location, offset);
		} catch (Exception e) {
			// Failures while logging are swallowed, so doCompute itself never throws.
			try {
				IdeLog.logError(null, e);
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Offers the dependency names of the enclosing cloud function's package.json. This only
	 * happens for the argument of a bare require(...) call or the from clause of an import.
	 */
	private void doComputeCloudFunctionDepends(Collection<ICompletionProposal> result,LocationInfo location, int offset) throws JSONException{
		IParseNode currentNode = location.activeNode;
		IParseNode parentNode = currentNode.getParent();
		boolean showDepends = false;
		// The invoke's first child must be the plain identifier require. A call written as
		// x.require(...) has a different first child and gives no proposals.
		if(parentNode instanceof JSArgumentsNode){
			IParseNode parseNode = parentNode.getParent();
			if(parseNode instanceof JSInvokeNode){
				IParseNode node = parseNode.getFirstChild();
				if(node instanceof JSIdentifierNode){
					String name = node.toString();
					if("require".equals(name)){
						//必须以require开头
						showDepends = true;
					}
				}
			}
		}else if(parentNode instanceof JSFromClauseNode){
			showDepends = true;
		}
		
		// Neither a require argument nor a from clause, so there is nothing to offer.
		if(showDepends == false){
			return;
		}
		
		TextDocument document = getDocument();
		String filePath = document.getURI().getPath();
		String projectPath = getProject().getURI().getPath();
		// The folder prefixes are built by plain concatenation, so projectPath must already end
		// with a slash for the startsWith checks to match.
		String aliyuncloudfunctionsPath = projectPath + "cloudfunctions-aliyun/";
		String tcbcloudfunctionsPath = projectPath + "cloudfunctions-tcb/";
		
		String partString = "";
		String cloudfunctionsPath = "";
		// Example: projectPath "/p/" and file "/p/cloudfunctions-tcb/login/index.js" give
		// partString "login/index.js".
		if(filePath.startsWith(aliyuncloudfunctionsPath)){
			//找到aliyun下面的
			cloudfunctionsPath = aliyuncloudfunctionsPath;
			partString = filePath.substring(aliyuncloudfunctionsPath.length());
		}else if(filePath.startsWith(tcbcloudfunctionsPath)){
			//找到tcb下面的
			cloudfunctionsPath = tcbcloudfunctionsPath;
			partString = filePath.substring(tcbcloudfunctionsPath.length());
		}
		
		//定位到具体的模块目录下面
		String[] partList = partString.split("/");
		// split always returns at least one element, even for "". The real guard is therefore
		// cloudfunctionsPath, which is only set when the file lies under one of the two folders.
		if(partList.length>0 && !cloudfunctionsPath.isEmpty()){
			String cloudName = partList[0];
			// Continuing the example, cloudName "login" gives
			// "/p/cloudfunctions-tcb/login/package.json".
			String packageJsonPath = cloudfunctionsPath + cloudName + "/package.json";
			File packageJsonFile = new File(packageJsonPath);
			if(packageJsonFile.exists()){
				//开始读取文件
				String input = "";
				try {
					// Only read failures are caught here. A JSONException from parsing or from the
					// dependencies lookup goes up to doCompute's catch.
					input = FileUtils.readFileToString(packageJsonFile, "UTF-8");
					JSONObject obj = new JSONObject(input);
					JSONObject dependencies = obj.getJSONObject("dependencies");
					Iterator<?> iter = dependencies.keys();
					while (iter.hasNext()) {
						String depend = iter.next().toString();
						// Each dependency key becomes one completion that replaces the typed
						// prefix.
						createCompletion(offset, depend, getOption(), result);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Offers Vuex state, action or mutation names inside mapState, mapActions, mapMutations,
	 * commit or dispatch calls. It climbs from the string to the call and then reads the store's
	 * constructor options from the file the indexed $store type points to.
	 */
	private void doComputeVuex(Collection<ICompletionProposal> result,LocationInfo location, int offset){
		IParseNode currentNode = location.activeNode;
		currentNode = currentNode.getParent();
		//向上回溯
		if(currentNode != null){
			// Handles an array argument. For mapState(['count']) the path is array, then
			// arguments, then the invoke.
			if(currentNode instanceof JSArrayNode){
				currentNode = currentNode.getParent();
				if(currentNode != null && currentNode instanceof JSArgumentsNode){
					currentNode = currentNode.getParent();
				}
			}else if(currentNode instanceof JSNameValuePairNode){
				currentNode = currentNode.getParent();
				if(currentNode != null && currentNode instanceof JSObjectNode){
					currentNode = currentNode.getParent();
					if(currentNode != null && currentNode instanceof JSArgumentsNode){
						currentNode = currentNode.getParent();
					}
				}
			}
			
			// Handles a direct argument. For commit('inc') the string's parent is the arguments
			// node itself.
			if(currentNode != null && currentNode instanceof JSArgumentsNode){
				currentNode = currentNode.getParent();
			}
			
			if(currentNode != null && currentNode instanceof JSInvokeNode){
				//找到了调用语句
				JSInvokeNode invokeNode = (JSInvokeNode) currentNode;
				// Member expressions are read with toString and plain callees with getText. The
				// comparisons below expect dotted forms such as this.$store.commit.
				String mapMethod = null;
				if(invokeNode.getExpression() instanceof JSGetPropertyNode){
					mapMethod = invokeNode.getExpression().toString();
				}else{
					mapMethod = invokeNode.getExpression().getText();
				}
				
				// commit and dispatch accept names from both actions and mutations, as checked
				// further down.
				boolean commitOrDispatch = 
					"this.$store.commit".equals(mapMethod) || "this.commit".equals(mapMethod)
					|| "this.$store.dispatch".equals(mapMethod) || "this.dispatch".equals(mapMethod);
				
				if("mapState".equals(mapMethod) 
						|| "mapActions".equals(mapMethod)
						|| "mapMutations".equals(mapMethod)
						|| commitOrDispatch){
					JSIndexQueryHelper jsQueryHelper = getProject().getJSIndexQueryHelper(getDocument());
					// Looks up the indexed "$store" members of type Vue. Each of their return
					// types names the source that $store was assigned from.
					Collection<PropertyElement> vuex = jsQueryHelper.getTypeMembers(getProject().getIndex(), "Vue", "$store");
					if(!vuex.isEmpty()){
						//开始挨个看$store到底是从哪里import来的
						for(PropertyElement property : vuex){
							List<ReturnTypeElement> types = property.getTypes();
							for(ReturnTypeElement returnType : types){
								//找到了type
								String uri = returnType.getType();
								// Everything after the last dot is dropped, and the rest is used
								// as a project-relative path. For example, "store/index.x" becomes
								// "store/index". The library type Vuex.Store has no project file,
								// so it is skipped.
								uri = uri.substring(0, uri.lastIndexOf("."));
								if("Vuex.Store".equals(uri)){
									continue;
								}
								String path = getProject().getLocation() +"/"+ uri;
								
								// Tries .js, then .vue, then .nvue, and uses the first file that
								// exists. If none exists, this type is skipped.
								File file = new File(path + ".js");
								if (!file.exists()) {
									file = new File(path + ".vue");
									if (!file.exists()) {
										file = new File(path + ".nvue");
										if (!file.exists()) {
											continue;
										}
									}
								}
								String contents = null;
								try {
									// ISO-8859-1 maps every byte to one character, so decoding
									// never fails on the file contents.
									contents = FileUtils.readFileToString(file, "iso8859-1");
									JSParseState parseState = new JSParseState(contents);
									
									IParseRootNode ast = null;
									try {
										ast = ParserPoolFactory.parse("com.aptana.contenttype.js", parseState).getRootNode();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// A failed parse returns rather than continues, which ends the
									// whole Vuex step, including any remaining $store types.
									if (ast == null) {
										return;
									}
									
									for (IParseNode child : ast.getChildren()) {
										// Accepts both export default new Vuex.Store({...}) and an
										// exported identifier that is bound to such a constructor
										// call.
										if (child instanceof JSExportDeclarationNode) {
											IParseNode targetNode = child.getChild(0);
											if(targetNode instanceof JSIdentifierNode){
												JSNode equalNode = ParseUtil.getEqualsExpressNode(targetNode);
												if(equalNode instanceof JSConstructNode){
													targetNode = equalNode;
												}
											}
											// 获取选项
											if (targetNode instanceof JSConstructNode) {
												IParseNode node = ((JSConstructNode) targetNode).getArguments();
												// The first constructor argument must be the options
												// object literal.
												node = node.getChild(0);
												if (node instanceof JSObjectNode) {
													JSObjectNode options = (JSObjectNode) node;

													for (IParseNode option : options.getChildren()) {
														// mapState reads state, mapActions reads actions and
														// mapMutations reads mutations. commit and dispatch
														// keep "state" as the target and also accept actions
														// and mutations, so all three keys match for them.
														String target = "state";
														if("mapActions".equals(mapMethod)){
															target = "actions";
														}else if("mapMutations".equals(mapMethod)){
															target = "mutations";
														}
														
														if (option instanceof JSNameValuePairNode) {
															Options mapOption = getOption();
										
															String name = ((JSNameValuePairNode) option).getName().getText();
															if (name.equals(target) || (commitOrDispatch && (name.equals("actions") || name.equals("mutations")))) {
																// 找到了state节点
																IParseNode valueNode = ((JSNameValuePairNode) option).getValue();
																// A shorthand member such as { state } has no value
																// node, so the name node stands in and is resolved
																// below.
																if (valueNode == null) {
																	valueNode = ((JSNameValuePairNode) option).getName();
																}

																// The identifier is replaced by the first node it is
																// bound to, which may be an import declaration.
																if (valueNode instanceof JSIdentifierNode) {
																	List<JSNode> equals = ParseUtil.getEqualsIdentifierNode(valueNode);
																	valueNode = equals.get(0);
																}

																if (valueNode instanceof JSImportDeclarationNode) {
																	// 从另外一个文件中获取state节点
																	JSImportDeclarationNode importNode = (JSImportDeclarationNode) valueNode;
																	JSNode fromNode = importNode.getFromNode();
																	String refPath = fromNode.toString();
																	// Strips one pair of surrounding single or double
																	// quotes from the module path.
																	if ((refPath.startsWith("'") || refPath.startsWith("\"")) && (refPath.endsWith("'") || refPath.endsWith("\""))) {
																		refPath = refPath.substring(1, refPath.length() - 1);
																	}
																	// The path is resolved against the store file's
																	// location and then made project-relative. The same
																	// three extensions are tried, and if none exists the
																	// next option is examined.
																	URI refUri = file.toURI().resolve(refPath);
																	refUri = getProject().getRelativeDocumentPath(refUri);

																	String filePath = getProject().getLocation() + "/" + refUri;
																	File importFile = new File(filePath + ".js");
																	if (!importFile.exists()) {
																		importFile = new File(filePath + ".vue");
																		if (!importFile.exists()) {
																			importFile = new File(filePath + ".nvue");
																			if (!importFile.exists()) {
																				continue;
																			}
																		}
																	}
																	
																	String importContents = null;
																	try {
																		importContents = FileUtils.readFileToString(importFile, "iso8859-1");
																		JSParseState importParseState = new JSParseState(importContents);
																		
																		IParseRootNode importAst = null;
																		try {
																			importAst = ParserPoolFactory.parse("com.aptana.contenttype.js", importParseState).getRootNode();
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		if (importAst == null) {
																			// As with the store file, a parse failure ends the
																			// whole Vuex step.
																			return;
																		}
																		// Every top-level export whose value is an object
																		// literal (directly or through a bound identifier)
																		// replaces valueNode, so the last one in the file
																		// wins.
																		for(IParseNode children : importAst.getChildren()){
																			if(children instanceof JSExportDeclarationNode){
																				IParseNode obj = children.getChild(0);
																				if(obj instanceof JSIdentifierNode){
																					List<JSNode> equals = ParseUtil.getEqualsIdentifierNode(obj);
																					obj = equals.get(0);
																				}
																				if(obj instanceof JSObjectNode){
																					//找到了state
																					valueNode =  obj;
																				}
																			}
																		}
																	}catch (Exception e) {
																		e.printStackTrace();
																	}
																}
																
																if (valueNode instanceof JSObjectNode) {
																	//继续遍历
																	for (IParseNode obj : valueNode.getChildren()) {
																		if (obj instanceof JSNameValuePairNode) {
																			// state的属性
																			JSNameValuePairNode nameValuePairNode = (JSNameValuePairNode) obj;
																			String targetString = null;
																			// A member with no value is a method shorthand such
																			// as increment(state) {}. Its name comes from the
																			// method node, or from the node's first child when
																			// getMethodName returns an empty string.
																			if (nameValuePairNode.getValue() == null) {
																				IParseNode nameNode = nameValuePairNode.getName();
																				if (nameNode instanceof JSMethodNode) {
																					targetString = ((JSMethodNode) nameNode).getMethodName();
																					if (targetString.equals("")) {
																						targetString = nameNode.getChild(0).toString();
																					}
																				}
																			} else {
																				targetString = nameValuePairNode.getName().getText();
																			}
																			
																			if (targetString != null) {
																				// All proposals built in this step replace the typed
																				// prefix from getOption.
																				createCompletion(offset, targetString, mapOption, result);
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void doComputeURIProposals(Collection<ICompletionProposal> result, int offset, IParseNode activeNode) {
	}
	

	/**
	 * The replaced span starts at the prefix start. Example: offset 20 and prefix "co" give start
	 * 18, and for "count" the range becomes (18, 23) with replaceLength 2.
	 */
	private void createCompletion(int offset, String displayName, Options option,
			Collection<ICompletionProposal> result) {

		int startOffset = offset - option.prefix.length();
		Completion c = Completion.create(Completion.Type.ATTRIBUTE, displayName, displayName,
				new Range(startOffset, startOffset + displayName.length()));
		c.replaceLength = option.prefix.length();
		
		result.add(c);
	}

	/**
	 * For a string that is the template of a Vue.component({...}) call, offers the component's
	 * data keys, array-form props and computed names. Inside an object that is the value of a
	 * "component" key, it offers four fixed router-related names instead.
	 */
	private void doVueComponentTemplateProposals(int offset, Collection<ICompletionProposal> result, Options option,
			JSStringNode strNode, TextDocument document) {
		HTMLVueContentProcessor htmlVueProcessor = new HTMLVueContentProcessor();
		htmlVueProcessor.init(document, getProject());

		IDocument doc = document.asJFaceDocument();
		// A partitioner is connected when the document has none, because matches works on the
		// partitioned document.
		if (doc.getDocumentPartitioner() == null) {
			new HTMLDocumentProvider().connect(doc);
		}
		ITypedRegion region = htmlVueProcessor.matches(getProject(), doc, option);

		// 没有找到区域则不处理
		if (region == null) {
			// matches found no region for these options, so nothing is offered.
			return;
		}

		if (strNode.getParent() instanceof JSNameValuePairNode) {
			JSNameValuePairNode node = (JSNameValuePairNode) strNode.getParent();
			if ("template".equals(node.getName().getText())) {
				// 找到了节点
				IParseNode objNode = node.getParent();
				if (objNode instanceof JSObjectNode) {
					IParseNode argNode = objNode.getParent();
					if (argNode instanceof JSArgumentsNode) {
						// 找到了参数节点
						IParseNode invokeNode = argNode.getParent();
						if (invokeNode instanceof JSInvokeNode) {
							// 找到了调用结点
							IParseNode getPropertyNode = ((JSInvokeNode) invokeNode).getExpression();
							if (getPropertyNode instanceof JSGetPropertyNode) {
								// 是成员运算符
								JSGetPropertyNode propertyNode = (JSGetPropertyNode) getPropertyNode;
								if ("Vue".equals(propertyNode.getLeftHandSide().getText())
										&& "component".equals(propertyNode.getRightHandSide().getText())) {
									// 找到了Vue.component
									JSNode dataNode = (JSNode) ((JSObjectNode) objNode).getProperties().get("data");
									if (dataNode instanceof JSFunctionNode) {
										// 是函数
										JSFunctionNode fnNode = (JSFunctionNode) dataNode;
										// 找到return返回结点
										List<JSReturnNode> returnNodes = fnNode.getReturnNodes();
										// When data is a function, the last return statement that
										// returns an object literal supplies the keys.
										for (JSReturnNode returnNode : returnNodes) {
											IParseNode expr = returnNode.getExpression();

											// 如果返回结点值是对象，则获取对象
											if (expr instanceof JSObjectNode) {
												dataNode = (JSObjectNode) expr;
											}
										}
									} else if (dataNode instanceof JSIdentifierNode) {
										dataNode = ParseUtil.getEqualsExpressNode(dataNode);
									}

									if (dataNode instanceof JSObjectNode) {
										for (IParseNode child : dataNode.getChildren()) {
											if (child instanceof JSNameValuePairNode) {
												// 以属性为名的
												// 创建内容提示
												String displayName = ((JSNameValuePairNode) child).getName().getText();
												createCompletion(offset, displayName, option, result);
											}
										}
									}

									JSNode propsNode = (JSNode) ((JSObjectNode) objNode).getProperties().get("props");
									// Only the array form of props, such as ['a', 'b'], is read
									// here. An object-form props gives no proposals.
									if (propsNode instanceof JSArrayNode) {
										// 属性值是数组
										for (IParseNode child : propsNode.getChildren()) {
											if (child instanceof JSStringNode) {
												JSStringNode propNode = (JSStringNode) child;
												String displayName = propNode.getString();
												createCompletion(offset, displayName, option, result);
											}
										}
									}

									// 提示computed的内容
									JSNode computedNode = (JSNode) ((JSObjectNode) objNode).getProperties()
											.get("computed");
									if (computedNode instanceof JSObjectNode) {
										for (IParseNode child : computedNode.getChildren()) {
											if (child instanceof JSNameValuePairNode) {
												JSNameValuePairNode attrNode = (JSNameValuePairNode) child;
												String displayName = attrNode.getName().getText();
												createCompletion(offset, displayName, option, result);
											}
										}
									}
								}
							}
						}
					} else if (argNode instanceof JSNameValuePairNode) {
						// 作为component属性值的对象
						IParseNode nameNode = ((JSNameValuePairNode) argNode).getName();
						if (nameNode instanceof JSIdentifierNode) {
							if ("component".equals(nameNode.getText())) {
								createCompletion(offset, "$route", option, result);
								createCompletion(offset, "currentRoute", option, result);
								createCompletion(offset, "app", option, result);
								createCompletion(offset, "mode", option, result);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 计算特殊处理的结点类型
	 */
	private void doComputeSpecialProposals(LocationInfo location,int offset,Collection<ICompletionProposal> result,ArrayList<String> nodeTypes,List<String> parentTypes) {
		// Once inline HTML has been handled, the method returns at once. Otherwise CSS handling
		// may run first, and then every type in nodeTypes (plus any virtual types added here) is
		// looked up in SPEC_MAPS and handled by its handler.
		boolean processed = false;
		// A string is treated as HTML only if its type is HTMLString and its contents contain '<'.
		if (nodeTypes.contains("HTMLString") && location.activeNode != null
				&& location.activeNode instanceof JSStringNode) {
			// 如果是类型参数，而且含有<字符，则认为是字符串
			JSStringNode strNode = (JSStringNode) location.activeNode;
			if (StringUtil.isNotEmpty(strNode.getString()) && strNode.getString().indexOf("<") != -1) 
			{
				// 如果结点内有内容
				Options option = this.getOption();
				// Makes option.offset relative to the string contents. Example: a string node
				// starting at 100 and a caret at 110 give 110 - 100 - 1 = 9, where the 1 skips the
				// opening quote.
				option.offset = option.offset - strNode.getStartingOffset() - 1;
				// 这里是html内联，此时需要重新构建一个doc
				HTMLContentProcessor htmlProcessor = new HTMLContentProcessor();
				// The string contents become a standalone HTML document that shares the JS file's
				// URI.
				TextDocument html = new TextDocument(strNode.getString());
				html.setLangId("html");
				html.setScope("text.html.basic");
                html.setURI(this.getDocument().getURI());
				htmlProcessor.init(html, this.getProject());
				// Vue proposals are built with the unshifted JS offset, so their ranges are
				// already in JS coordinates.
				doVueComponentTemplateProposals(offset, result, option, strNode, html);
				ICompletionProposal[] completions = htmlProcessor.computeCompletions(option);

				if (completions != null) {
					// 需要修正替换的范围
					boolean overrideReplaceRange = false;
					for (ICompletionProposal proposal : completions) {
						if (proposal instanceof Completion) {
							Completion cp = (Completion) proposal;
							if (cp.replaceOffset != -1) {
								// 开偏移，上一个字符串节点的偏移加1
								cp.replaceOffset = cp.replaceOffset + strNode.getStartingOffset() + 1;
								if (!overrideReplaceRange) {
									location.range = new Range(cp.replaceOffset, cp.replaceOffset + cp.replaceLength);
									overrideReplaceRange = true;
								}
							}

							if (com.prirovio.core.utils.StringUtil.isNotEmpty(cp.replaceString)) {
								// 如果是以"开头，则强制替换成'
								if (strNode.getText().charAt(0) == '"') {
									cp.replaceString = cp.replaceString.replace('"', '\'');
								}
							}

							if (cp.selectionOffset != -1) {
								cp.selectionOffset = cp.selectionOffset + strNode.getStartingOffset() + 1;
							}

							result.add(cp);
						}
					}

					// No proposal carried a replace offset, so the range becomes the typed prefix
					// before the caret.
					if (!overrideReplaceRange) {
						location.range = new Range(offset - option.prefix.length(), offset);
					}
				}
				// This is set even when the HTML processor returned null, so the later handlers
				// are skipped for any string that contains '<'.
				processed = true;
			}
		}

		if (processed) {
			return;
		}

		// 为了避免inline模式的干扰，这里需要根据类型判断是要处理css还是html
		if (JSTypeMapper.getInstance().isCSSObject(nodeTypes)) {
			handleCSSString(location, result);
		} else if (JSTypeMapper.getInstance().isCSSSelector(nodeTypes)) {
			// 使用css插件处理
			CSSContentProcessor cssProcessor = new CSSContentProcessor();
			cssProcessor.init(this.getDocument(), this.getProject());

			Options option = this.getOption();
			// Limits the CSS scan to the text inside the quotes. Example: a node at 50 with length
			// 5 gives range_start 51 and range_length 3.
			option.range_start = location.activeNode.getStartingOffset() + 1;
			option.range_length = location.activeNode.getLength() - 2;

			ICompletionProposal[] completions = cssProcessor.computeCompletions(option);
			// 优先使用css插件返回的结果
			IRange replaceRange = cssProcessor.getReplaceRange();
			if (replaceRange != null) {
				location.range = replaceRange;
			} else {
				location.range = new Range(option.offset - option.prefix.length(), option.offset);
			}

			if (completions != null) {
				result.addAll(Arrays.asList(completions));
			}
		}

		// The assignment or name-value expression that holds the string. Attribute, prop and DOM
		// inference below all start from it.
		JSNode equalsExpressNode = ParseUtil.getEqualsExpressNode(location.activeNode);
		// Assignment-like contexts on HTML nodes gain the virtual type HTMLElement.properties.
		// Strings under HTMLStyleObject gain HTMLStyleObject.String.
		if (parentTypes.contains("HTMLElement") || parentTypes.contains("Node")) {
			if (equalsExpressNode != null
					&& (equalsExpressNode instanceof JSGetPropertyNode || equalsExpressNode instanceof JSNameValuePairNode)) {
				// 暂时只处理赋值语句设置某些属性值
				nodeTypes.add("HTMLElement.properties");
			}
		} else if (parentTypes.contains("HTMLStyleObject")) {
			// 添加一个虚拟类型，以处理这个样式信息
			nodeTypes.add("HTMLStyleObject.String");
		}

		// Types without a registered handler are skipped. Each handler is bound to the current
		// document and project before use.
		for (String type : nodeTypes) {
			ISpecialListHandler handler = CommonContentProcessor.SPEC_MAPS.get(type);
			if (handler == null) {
				continue;
			}
			handler.init(this.getDocument(), this.getProject());

			String complexType = type;
			boolean cssValues = false;
			// For "HTMLStyleObject.color" the subtype is "color" and CSS values are offered.
			// "HTMLStyleObject.String" keeps HTML values unless the parent is a style object.
			if (complexType.startsWith("HTMLStyleObject")) {
				// 支持一些复杂类型，区分真实的css属性名
				String subType = type.substring(type.indexOf(".") + 1);
				if (!"String".equalsIgnoreCase(subType)) {
					type = subType;
					cssValues = true;
				}
			} else if (parentTypes.contains("HTMLStyleObject")) {
				cssValues = true;
			}

			try {
				List<ISpecialListHandler> nestedHandlers = new ArrayList<>();
				// 这里需要给handler传入一些必要的额外数据，以支持一些特殊处理
				if (handler instanceof IAttrNameAware) {
					IAttrNameAware attrNameHandler = (IAttrNameAware) handler;
					String attrName = attrNameHandler.inferrerAttrName(equalsExpressNode);
					if (StringUtil.isNotEmpty(attrName)) {
						// A style attribute is handled as CSS, and the return skips every
						// remaining type.
						if ("style".equals(attrName)) {
							// style属性值，使用css处理
							handleCSSString(location, result);
							return;
						} else {
							// 则尝试推到出多种类型，并且注入到handler中，以处理不同类型的节点
							String attrType = attrNameHandler.getAttrType(attrName, equalsExpressNode);
							// A handler registered for the inferred attribute type replaces the
							// current one. Otherwise the current handler is told the attribute
							// name.
							if (CommonContentProcessor.SPEC_MAPS.get(attrType) != null) {
								handler = CommonContentProcessor.SPEC_MAPS.get(attrType);
							} else {
								attrNameHandler.setAttrName(attrName);
							}
						}
					}
				}

				// Each registered type of the inferred prop name adds its own handler. A non-empty
				// prop name always switches the location to CSS values.
				if (handler instanceof IPropNameAware) {
					IPropNameAware propNameAware = (IPropNameAware) handler;
					// 尝试推到出属性名字类型
					String propName = propNameAware.inferrerPropName(equalsExpressNode);
			
					if (StringUtil.isNotEmpty(propName)) {
						List<String> propTypes = propNameAware.getPropNameTypes(propName);
						if (!CollectionsUtil.isEmpty(propTypes)) {
							for (String propType : propTypes) {
								// 支持多个handler处理这个问题
								if (CommonContentProcessor.SPEC_MAPS.get(propType) != null) {
									nestedHandlers.add(CommonContentProcessor.SPEC_MAPS.get(propType));
								}
							}
						}

						// 将prop注入到handler中来处理
						propNameAware.setPropName(propName);
						cssValues = true;
					}
				}

				// If no prop handlers were found, the single handler is used, which may be the
				// attribute-type handler chosen above.
				if (nestedHandlers.isEmpty()) {
					// 如果不存在嵌套的handler,则直接使用原始的handler
					nestedHandlers.add(handler);
				}

				for (ISpecialListHandler handle : nestedHandlers) {
					handler = handle;
					// Handlers taken from SPEC_MAPS in this pass have not been initialised yet, so
					// init runs again for each one.
					handle.init(this.getDocument(), this.getProject());

					if (handler instanceof IHTMLDomPropertiesAware) {
						IHTMLDomPropertiesAware domAware = (IHTMLDomPropertiesAware) handler;
						DomProperties domProperties = ParseUtil.inferrerDomProperties(equalsExpressNode, null);
						domAware.setDomProperties(domProperties);
					}

					if (handler instanceof IJSCurrentNodeAware) {
						IJSCurrentNodeAware nodeAware = (IJSCurrentNodeAware) handler;
						if (location.activeNode instanceof JSNode) {
							nodeAware.setCurrentNode(equalsExpressNode);
						}
					}

					if (handler instanceof IJSActivationCharAware) {
						IJSActivationCharAware charAware = (IJSActivationCharAware) handler;
						charAware.setActivationChar(location.activeChar);
						charAware.setAutoActivated(location.autoActivated);
					}

					if (handler instanceof ISpecialValueListLocationType) {
						ISpecialValueListLocationType locationType = (ISpecialValueListLocationType) handler;
						if (cssValues) {
							locationType.setLocationType(SpecialValueLocationType.IN_JS_CSS);
						} else {
							locationType.setLocationType(SpecialValueLocationType.IN_JS_HTML);
						}
					}

					// Proposals go through a set, so duplicates that are equal by equals are added
					// once. The range covers the text inside the string's quotes.
					Set<ICompletionProposal> proposals = new HashSet<>();
					// 计算字符串引号内范围的提示
					handler.doComputeSpecialProposals(offset,
							new Range(location.activeNode.getStartingOffset() + 1, location.activeNode.getEndingOffset() - 1), proposals, false);
					result.addAll(proposals);
					// When several handlers report a range, the last one wins.
					if (handler.getReplaceRange() != null) {
						// 需要合理设置替换范围,不应该一直是当前范围
						location.range = handler.getReplaceRange();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills proposals from the CSS processor over the text inside the string's quotes. The
	 * processor's replace range is preferred, and the typed prefix before option.offset is the
	 * fallback.
	 */
	protected void handleCSSString(LocationInfo location, Collection<ICompletionProposal> result) {
		// 使用css插件处理
		CSSContentProcessor cssProcessor = new CSSContentProcessor();
		cssProcessor.init(this.getDocument(), this.getProject());
		// 不计算位置信息
		cssProcessor.setNeedComputeLocationType(false);

		Options option = this.getOption();
		option.range_start = location.activeNode.getStartingOffset() + 1;
		option.range_length = location.activeNode.getLength() - 2;

		ICompletionProposal[] completions = cssProcessor.computeCompletions(option);
		// 优先使用css插件返回的结果
		IRange replaceRange = cssProcessor.getReplaceRange();
		if (replaceRange != null) {
			location.range = replaceRange;
		} else {
			location.range = new Range(option.offset - option.prefix.length(), option.offset);
		}

		if (completions != null) {
			result.addAll(Arrays.asList(completions));
		}
	}

	/**
	 * Adds one attribute proposal built from the value's name and description. The offset argument
	 * is not passed on.
	 */
	private void addValueProposal(ValueElement value, int offset, Collection<ICompletionProposal> result) {
		result.add(createCompletion(value.getName(), value.getDescription(), "", Completion.Type.ATTRIBUTE, -1));
	}

	/**
	 * String values have no function detail, so null is returned.
	 */
	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		return null;
	}

}
