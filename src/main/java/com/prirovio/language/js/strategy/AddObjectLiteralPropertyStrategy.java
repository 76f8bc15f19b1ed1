/*
 * Completes property names inside an object literal by inferring which types the literal stands
 * for and offering their visible properties. doCompute climbs from the node under the cursor to
 * the enclosing object literal, and getLiteralPropertyType infers that literal's types. Each
 * proposal's snippet, selection and re-trigger settings are then adjusted to the context: a string
 * key, a JSON document, a name/value pair or a method.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.inferencing.JSCurrentNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 当处在object literal 里面的时候给出其类型的属性
 */
public class AddObjectLiteralPropertyStrategy extends CommonStrategy {

    @Override
    protected void doCompute(Collection<ICompletionProposal> result,
            LocationInfo location, int offset) {
        AssistHelper.checkState();
        if (location.activeNode != null && location.activeNode instanceof JSNode) {

            JSNode tNode = (JSNode) location.activeNode;
            // Climbs the parents until an object literal is reached or the parent is the parse
            // root; in the second case the top-level node is used for inference.
            while (!(tNode instanceof JSObjectNode)
                    && !(tNode.getParent() instanceof JSParseRootNode)) {
                tNode = (JSNode) tNode.getParent();
            }
            List<String> types = getLiteralPropertyType(tNode, offset);
            // Inferring ComponentOptions marks the document with the vue.property.js location
            // type.
            if(types.contains("ComponentOptions")){
            	getDocument().addLocationType("vue.property.js");
            }
            for (String type : types) {
                Collection<PropertyElement> properties = indexHelper.getTypeProperties(getIndex(),type);
                for (PropertyElement property : CollectionsUtil.filter(properties,isVisibleFilter)) {
                	Completion c = createCompletion(property);
                	// In a string key of a source.json document, string-typed properties get the
                	// JSON string snippet. In any other document the snippet is cleared and assist
                	// is not re-triggered after insertion.
                	if(location.activeNode instanceof JSStringNode){
                		if(getDocument().getLocationType().startsWith("source.json")){
                			if(property.getTypeNames().contains("String")||property.getTypeNames().contains("string")){
                				c.applySnippetId = "_json_object_string.js"; 
                			}
                			// The selection lands past the name plus two characters from the
                			// string's start. For a string at offset 10 and the name id, it is 2 +
                			// 10 + 2 = 14.
                			c.selectionOffset = c.displayName.length()+location.activeNode.getStartingOffset()+2;// 当处于编辑状态选择中
                		}else{
                			c.applySnippetId = "";// 移除cursor
                			c.triggerAssist = false;
                		}
                	}
                	if(location.activeNode.getParent() instanceof JSNameValuePairNode){
                		JSNameValuePairNode nameValueNode = (JSNameValuePairNode) location.activeNode.getParent();
            			// 矫正 value snippet
            			if(nameValueNode.getValue()!=null&&nameValueNode.getColon()!=null){
            				// Applies only when a value already follows the key. The text between
            				// the key's end and the value's start is read: a key ending at 9 and a
            				// value at 12 give gapLen 12 - (9 + 1) = 2, the characters at 10 and
            				// 11.
            				if(nameValueNode.getValue().getEndingOffset()>location.activeNode.getEndingOffset()){
            					int gapLen = (nameValueNode.getValue().getStartingOffset())-(location.activeNode.getEndingOffset()+1);
            					String space = getDocument().get(location.activeNode.getEndingOffset()+1,gapLen);
            					// If only a colon and whitespace separate the key from its value,
            					// the name is inserted bare, with no snippet, no re-trigger and no
            					// selection.
            					if(":".equals(space.trim())){
            						//赋值 snippet.
            						c.applySnippetId =  "";
            						c.triggerAssist = false;
            						c.selectionOffset = -1;
            					}else{
            						// Any other non-blank text in the gap switches the JSON string
            						// snippet to its variant with a comma.
            						if(StringUtil.isNotBlank(space)&&"_json_object_string.js".equals(c.applySnippetId)){
            							c.applySnippetId = "_json_object_string_with_comma.js";
            						}
            					}
            				}
            			}
                	}else if(location.activeNode.getParent() instanceof JSMethodNode){
                		// Inside a method node, the name is inserted without a snippet or
                		// re-trigger.
                		c.applySnippetId =  "";
						c.triggerAssist = false;
                	}
                    result.add(c);
                }
            }
        }
    }

    protected List<String> getLiteralPropertyType(JSNode targetNode,
            int offset) {
        AssistHelper.checkState();
        // Inference starts from the scope at the target node's start. The keys of the returned map
        // are the type names, and an empty result yields an empty list.
        JSScope scope = ParseUtil.getScopeAtOffset(targetNode, targetNode.getStart());
        JSCurrentNodeTypeInferrer advanceInferrer =new JSCurrentNodeTypeInferrer(scope,getProject(),getDocument(),indexHelper,targetNode);
		Map<String, List<ValueElement>> results = ParseUtil.getLiteralPropertyType(
                targetNode,advanceInferrer,getIndex(),indexHelper);
        List<String> types = new ArrayList<String>();
        if (CollectionsUtil.isNotEmpty(results)) {
            types.addAll(results.keySet());
        }
        return types;
    }
    

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		return null;
	}
}
