/*
 * Maps special-list type names to completion handlers shared by every processor, and gives
 * subclasses the document and project a processor works on. The static map is filled once when the
 * class loads. init must run before getJFaceDocument, which reads the stored document. Subclasses
 * supply a document provider through an overridable hook, so the JFace document can be connected
 * on first use.
 */
package com.prirovio.language;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.common.extensions.ISpecialListHandler;
import io.dcloud.editor.html.ext.AttrSpecialListHandler;
import io.dcloud.editor.html.ext.AttrValueSpecialListHandler;
import io.dcloud.editor.html.ext.CSSPropertySpecialListHandler;
import io.dcloud.editor.html.ext.CSSPropertyValueSpecialListHandler;
import io.dcloud.editor.html.ext.CSSSpecialListHandler;
import io.dcloud.editor.html.ext.CSSURISpecialListHandler;
import io.dcloud.editor.html.ext.CharsetSpecialListHandler;
import io.dcloud.editor.html.ext.ClassSpecialListHandler;
import io.dcloud.editor.html.ext.ClientDBActionSpecialListHandler;
import io.dcloud.editor.html.ext.CloudFunctionSpecialListHandler;
import io.dcloud.editor.html.ext.ColorSpecialListHandler;
import io.dcloud.editor.html.ext.EventSpecialListHandler;
import io.dcloud.editor.html.ext.FontSpecialListHandler;
import io.dcloud.editor.html.ext.HTMLPropertiesValueSpecialListHandler;
import io.dcloud.editor.html.ext.HTMLSpecialListHandler;
import io.dcloud.editor.html.ext.HTMLStyleObjectSpecialListHandler;
import io.dcloud.editor.html.ext.IDSpecialListHandler;
import io.dcloud.editor.html.ext.ImageURISpecialListHandler;
import io.dcloud.editor.html.ext.JSURISpecialListHandler;
import io.dcloud.editor.html.ext.LengthSpecialListHandler;
import io.dcloud.editor.html.ext.ModuleURISpecialListHandler;
import io.dcloud.editor.html.ext.MultimediaSpecialListHandler;
import io.dcloud.editor.html.ext.PageURISpecialListHandler;
import io.dcloud.editor.html.ext.SchemaFieldSpecialListHandler;
import io.dcloud.editor.html.ext.SqlSpecialListHandler;
import io.dcloud.editor.html.ext.TagSpecialListHandler;
import io.dcloud.editor.html.ext.TimeSpecialListHandler;
import io.dcloud.editor.html.ext.URLSpecialListHandler;
import io.dcloud.editor.html.ext.VueDataSpecialListHandler;
import io.dcloud.editor.html.ext.VueEventSpecialListHandler;
import io.dcloud.editor.html.ext.VuexMutationMethodsSpecialListHandler;
import io.dcloud.editor.js.contentassist.ext.ModuleSpecialListHandler;
import io.dcloud.editor.js.contentassist.ext.TypeSpecialListHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;

/**
 * Base for content processors: it holds the document and project set by init, and leaves help and
 * the document provider to subclasses, both of which return null here.
 */
public abstract class CommonContentProcessor implements IContentProcessor {
	/**
	 * 特殊列表处理器，key 为特殊列表的类型名
	 */
	public static final Map<String, ISpecialListHandler> SPEC_MAPS = new HashMap<String, ISpecialListHandler>();
	
	/**
	 * Both fields are set only by init and stay null until it runs; getDocument and getProject
	 * return them as they are.
	 */
	protected TextDocument fDocument;
	protected Project fProject;

	static {
		// Registration runs as soon as the class loads, so the map is filled before any processor
		// or static caller reads it; calling the public method again then does nothing.
		initSpecialListHandler();
	}

	/** 读取特殊列表的扩展点 */
	public static void initSpecialListHandler() {
		try {
			// Once the map holds any entry, a later call returns without touching it, so handlers
			// are created only once per loaded class.
			if(!SPEC_MAPS.isEmpty()){
				return;
			}
			// Keys are the special-list type names that callers look up. Some keys map to separate
			// instances of the same handler class, such as ValueString and AttrValueString,
			// URIString and HTMLURIString, and both spellings of HTMLStyleObject.string.
			SPEC_MAPS.put("ClassString", new ClassSpecialListHandler());//class类
			SPEC_MAPS.put("TypeString", new TypeSpecialListHandler());//类型
			SPEC_MAPS.put("CSSString", new CSSSpecialListHandler());// 样式属性
			SPEC_MAPS.put("HTMLString", new HTMLSpecialListHandler());// 标签
			SPEC_MAPS.put("EventString", new EventSpecialListHandler());// 事件
			SPEC_MAPS.put("SqlString", new SqlSpecialListHandler());// sql
			SPEC_MAPS.put("TimeString", new TimeSpecialListHandler());// 时间
			SPEC_MAPS.put("LengthString", new LengthSpecialListHandler());//长度
			SPEC_MAPS.put("TagString", new TagSpecialListHandler());//标签
			SPEC_MAPS.put("FontString", new FontSpecialListHandler());//字体
			SPEC_MAPS.put("ColorString", new ColorSpecialListHandler());// 颜色
			SPEC_MAPS.put("HTMLElement.properties", new HTMLPropertiesValueSpecialListHandler());//标签属性
			SPEC_MAPS.put("HTMLStyleObject.string", new HTMLStyleObjectSpecialListHandler());// 样式属性列表
			SPEC_MAPS.put("HTMLStyleObject.String", new HTMLStyleObjectSpecialListHandler());// 样式属性列表
			SPEC_MAPS.put("IDString", new IDSpecialListHandler());
			SPEC_MAPS.put("CharsetString", new CharsetSpecialListHandler());
			SPEC_MAPS.put("ValueString", new AttrValueSpecialListHandler());
			SPEC_MAPS.put("AttrValueString", new AttrValueSpecialListHandler());
			SPEC_MAPS.put("AttrString", new AttrSpecialListHandler());
			SPEC_MAPS.put("cssPropertyValueString", new CSSPropertyValueSpecialListHandler());// 样式属性值
			SPEC_MAPS.put("cssPropertyString", new CSSPropertySpecialListHandler());// 样式属性
			SPEC_MAPS.put("MultimediaString", new MultimediaSpecialListHandler());// 媒体资源
			SPEC_MAPS.put("CSSURIString", new CSSURISpecialListHandler());// cssURIString
			SPEC_MAPS.put("JSURIString", new JSURISpecialListHandler());// jsURIString
			SPEC_MAPS.put("URIString", new URLSpecialListHandler());// uri
			SPEC_MAPS.put("HTMLURIString", new URLSpecialListHandler());// htmluri
			// The two page entries share one handler class but pass different arguments: vue and
			// nvue here, only nvue for NPageURIString.
			SPEC_MAPS.put("PageURIString", new PageURISpecialListHandler("vue","nvue"));// 页面路径
			SPEC_MAPS.put("NPageURIString", new PageURISpecialListHandler("nvue"));// 页面路径
			SPEC_MAPS.put("VueDataString", new VueDataSpecialListHandler());// VueDataString
			SPEC_MAPS.put("VueEventString", new VueEventSpecialListHandler());// VueEventString
			SPEC_MAPS.put("VuexMutationMethods", new VuexMutationMethodsSpecialListHandler());// VuexMutationMethods
			SPEC_MAPS.put("ModuleURIString", new ModuleURISpecialListHandler());// module
			SPEC_MAPS.put("ImageURIString", new ImageURISpecialListHandler());// ImageURIString
			SPEC_MAPS.put("ModuleString", new ModuleSpecialListHandler());// 代码模块
			SPEC_MAPS.put("CloudFunctions", new CloudFunctionSpecialListHandler());// 云函数
			SPEC_MAPS.put("ClientDBActionString", new ClientDBActionSpecialListHandler());// 云函数--action提示
			SPEC_MAPS.put("SchemaField", new SchemaFieldSpecialListHandler());// clientdb 的 字段的类型
			IdeLog.logInfo(null,"特殊列表扩展点加载完成...");

		} catch (Exception e) {
			// If a handler constructor throws, filling stops at that point; the error is logged
			// and not rethrown, so class loading still succeeds and the entries put before it
			// remain.
			IdeLog.logError(null, e);
		}
	}
	public void init(TextDocument document, Project project) {
		fDocument = document;
		fProject = project;
	}
	
	/**
	 * There is no help by default; a subclass that can show help for the symbol at the offset
	 * overrides this.
	 */
	public Help openHelp(TextDocument doc, int offset,Project project) { 
		return null;
	}

	protected TextDocument getDocument() {
		return fDocument;
	}

	public IDocument getJFaceDocument() {
		// This reads the stored document, so init must have run first or this dereferences null.
		IDocument document = getDocument().asJFaceDocument();
		// The document is connected to the provider only while it has no partitioner, so a
		// document that already has one is returned without a second connect.
		if (document.getDocumentPartitioner() == null) {
			IDocumentProvider provider = getDocumentProvider();
			if (provider != null) {
				provider.connect(document);
			}
		}
		return document;
	}
	/**
	 * Hook for subclasses; returning null here means the base class hands back the document
	 * without connecting it.
	 */
	protected IDocumentProvider getDocumentProvider() {
		return null;
	}

	protected Project getProject() {
		return fProject;
	}
}
