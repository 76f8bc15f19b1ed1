/*
 * Adapts JS-based completion and help to JSON files. computeCompletions offers proposals only for
 * pages.json (or src/pages.json under the UniApp_Vue nature) and for schema files under
 * uniCloud/database. getAst prefixes the text with an assignment so the JSON object parses as a JS
 * expression. getLocation narrows the completion location to strings used as property names.
 */
package com.prirovio.language.js;

import com.prirovio.language.Help;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.build.util.TimeoutException;
import io.dcloud.editor.js.contentassist.LocationType;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ast.IParseNode;

import java.net.URI;
import java.util.regex.Pattern;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 
 * 扩展JSON和JS ContentProcessor
 * 1. 修改读取根节点的方式
 * 2. 根据文件路径提供帮助
 *
 */
public class JSONContentProcessor extends JSContentProcessor {
	

	/**
	 * The project-relative path decides: root pages.json qualifies whatever the nature, while
	 * manifest.json, other files and paths that cannot be resolved all get null.
	 */
	@Override
	public ICompletionProposal[] computeCompletions(Options option) {
        URI uri = getProject().getRelativeDocumentPath(getDocument().getURI());
        ICompletionProposal[] result = null;
        if (uri != null) {
            if ("pages.json".equals(uri.toString()) || (getProject().hasNature("UniApp_Vue") && "src/pages.json".equals(uri.toString()))) {
                result = super.computeCompletions(option);
            } else if ("manifest.json".equals(uri.toString())) {
                // manifest.json 不提供补全
            } else if (isDBSchemaJsonFile(getDocument().getURI())) {
            	result = super.computeCompletions(option);
            }
        }
        return result;
	}
	
	@Override
	public Help openHelp(TextDocument doc, int offset, Project project) {
		if( project.hasNature("UniApp_Vue")) {
			URI uri = project.getRelativeDocumentPath(doc.getURI());
            if (uri != null) {
            	Help result = new Help();
                if( "pages.json".equals(uri.toString())) {
                	result.url = "http://uniapp.dcloud.io/frame?id=pagesjson";
                }else if( "manifest.json".equals(uri.toString())) {
                	 result.url = "http://uniapp.dcloud.io/frame?id=manifestjson";
                }else if( isDBSchemaJsonFile(doc.getURI())) {
                	result.url = "https://uniapp.dcloud.net.cn/uniCloud/schema";
                }
                return result;
            }
		}
		return null;
    }
	
	@Override
	public LocationInfo getLocation(JSParseRootNode ast, int offset) {
		// A string used as a pair's name becomes a property-name location. A string used as a
		// value keeps the type set by the superclass. Any non-string node gets NONE.
		LocationInfo info =  super.getLocation(ast, offset);
		if( info.activeNode instanceof JSStringNode) {
			if( info.activeNode.getParent() instanceof JSNameValuePairNode) {
				JSNameValuePairNode nameValueNode = (JSNameValuePairNode) info.activeNode.getParent();
				if( nameValueNode.getName() == info.activeNode ) {
					info.type = LocationType.IN_OBJECT_LITERAL_PROPERTY;
				}
			}
		}else {
			info.type = LocationType.NONE;
		}
		return info;
	}

	@Override
	protected JSParseRootNode getAst(TextDocument textDocument, int startOffset, int length) {
        try {
        	// For pages.json the prefix "window._pages_=" is 15 characters. Moving startOffset
        	// back by that length keeps parser offsets aligned with the document.
        	String prefix = getJSONVar(textDocument) + "=";
            String source = prefix + textDocument.get(startOffset, length);
            startOffset -= prefix.length();
            
            @SuppressWarnings("restriction")
			JSParseState parseState = new JSParseState(source, startOffset, true, true);
            // Any name not ending in .js enables JSX, including these .json files.
            parseState.setEnableJsx(!textDocument.getFileName().endsWith(".js"));
            
            @SuppressWarnings("restriction")
			JSParser parser = new JSParser();
            IParseNode ast = parser.parse(parseState).getRootNode();
            if (ast != null && ast instanceof JSParseRootNode) {
                return (JSParseRootNode) ast;
            }
            return null;
        } catch (Exception e) {
        	// Timeouts propagate to the caller; any other failure yields null.
        	if( e instanceof TimeoutException ) {
        		throw (TimeoutException)e;
        	}
            return null;
        }
	}

	/**
	 * pages.json is matched by bare file name, so a nested pages.json gets the same prefix; other
	 * files get an empty name and the prefix is just "=".
	 */
	private String getJSONVar(TextDocument textDocument) {
		String fileName = textDocument.getFileName();
		if("pages.json".equals(fileName)) {
			return "window._pages_";
		} else if(isDBSchemaJsonFile(textDocument.getURI())) {
			return "window._schema_";
		}
		return "";
	}
	
	/**
	 * Checks only in UniApp_Vue projects. The pattern accepts either case for each letter of
	 * uniCloud/database and must match the whole relative path:
	 * uniCloud/database/user-info.schema.json matches, while uniCloud/database/sub/a.schema.json
	 * does not, since \w and - exclude '/'.
	 */
	private boolean isDBSchemaJsonFile(URI uri) {
        boolean isMatch = false;
        if (getProject().hasNature("UniApp_Vue")) {
           URI relativeUri = getProject().getRelativeDocumentPath(uri);
            //判断uniCloud/database下面的json文件是不是schema文件，需要排除其他的文件
            String pattern = "(u|U)(n|N)(i|I)(c|C)(l|L)(o|O)(u|U)(d|D)/(d|D)(a|A)(t|T)(a|A)(b|B)(a|A)(s|S)(e|E)/(\\w|-)+.schema.json";
            isMatch = Pattern.matches(pattern, relativeUri.toString());
        }
        return isMatch;
    }
}
