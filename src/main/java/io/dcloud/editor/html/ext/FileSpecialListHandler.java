/*
 * Suggests file paths for the current document by walking project folders with a visitor. Each
 * accepted file becomes a path relative to the document, or relative to the source root after a
 * leading "/". The proposal is then shaped for an HTML, CSS or JS location. The walk is capped by
 * a count of added files and by a time budget. Either limit throws a cancel; the caller then
 * discards partial results and delegates to URLSpecialListHandler. doComputeSpecialProposals must
 * set the path mode, query helper, replace range, offset and location type before the walk,
 * because the visitor and proposal builders read those fields.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.core.utils.URIUtils;
import com.prirovio.language.AbstractCompletionInfo;
import com.prirovio.language.Completion;
import com.prirovio.language.IProjectVisitor;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class FileSpecialListHandler extends CommonSpecialListHandler implements ISpecialValueListLocationType {

	IRange replaceRange;
	String iFilePath;
	HTMLIndexQueryHelper _queryHelper;
	int offset;
	SpecialValueLocationType specialValueLocationType = SpecialValueLocationType.IN_HTML;
	/**
	 * Number of files added during the current walk; reset to zero at its start.
	 */
	private int count = 0;
	/**
	 * Set by checkComputeAbsoluteOrRelative from the typed prefix and read when each file name is
	 * computed.
	 */
	protected boolean fComputeAbsolutePath = false;
	protected String fPathPrefix = "";

	private static final int FILE_MAX_COUNT = 400;

	public static final String UNPACKAGE_DIR = "unpackage";
	public static final String DIST_DIR = "dist";

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void addCount() {
		this.count++;
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		// Must precede the walk, since computeFileNameWithCurrentFile depends on the mode and
		// prefix chosen here.
		checkComputeAbsoluteOrRelative(repalceRange);
		this._queryHelper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		replaceRange = repalceRange;
		this.offset = offset;
		init();
		try {
			addFileProposal(result, isHTML);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	protected void checkComputeAbsoluteOrRelative(IRange repalceRange) {
		// Reset first so the previous call's mode does not carry over when the new text starts
		// with neither "/" nor "./".
		fComputeAbsolutePath = false;
		fPathPrefix = "";
		String prefix = getDocument().get(repalceRange.getStartingOffset(), repalceRange.getLength());
		if (prefix.startsWith("/")) {
			fComputeAbsolutePath = true;
			fPathPrefix = "/";
		} else if (prefix.startsWith("./")) {
			fComputeAbsolutePath = false;
			fPathPrefix = "./";
		}
	}

	public void addFileProposal(Set<ICompletionProposal> list, boolean isHTML) throws CoreException {
		try {
			setCount(0);
			CollectingResourceVisitor visitor = new CollectingResourceVisitor(list, isHTML);

			URI rootURI = getProjectURI();
			URI currentURI = getURI();

			List<File> initFiles = new ArrayList<>();
			File currentFile;
			// Climbs from the document towards the project root and records each directory on the
			// way. The walk therefore starts from the nearest folders and works up to the root's
			// children.
			while (!currentURI.equals(rootURI)) {
				currentFile = new File(currentURI);
				if (currentFile.isDirectory()) {
					initFiles.add(currentFile);
				}
				// 获得父目录
				currentURI = currentFile.getParentFile().toURI();
			}

			getProject().accept(visitor, initFiles);
			// The walk stops quietly when cancelled; past the limit the fallback below takes over.
			if (getCount() > FILE_MAX_COUNT) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
		} catch (Exception e) {
			URLSpecialListHandler handler = new URLSpecialListHandler();
			if (list != null && !list.isEmpty()) {
				list.clear();
			}
			if (this.specialValueLocationType == SpecialValueLocationType.IN_CSS
					|| this.specialValueLocationType == SpecialValueLocationType.IN_JS_CSS) {
				handler.setNeedAddURL(true);
			}
			handler.init(getDocument(), getProject());
			handler.doComputeSpecialProposals(offset, replaceRange, list, isHTML);
		}
	}

	/**
	 * Returning false stops descent; only directories that are not skipped return true, so the
	 * walk enters them.
	 */
	private class CollectingResourceVisitor implements IProjectVisitor {

		Set<ICompletionProposal> result;

		// 打开文件类型
		boolean isHTML;

		private CollectingResourceVisitor(Set<ICompletionProposal> list, boolean isHTML) {
			this.result = list;
			this.isHTML = isHTML;
			this.startTime = System.currentTimeMillis();
		}

		long startTime;
		int visitedFileNumber;
		private static final int VISIT_TIMEOUT = 100;

		public boolean visit(File resource) throws CoreException {
			this.visitedFileNumber++;
			// The clock is checked only on every hundredth visit, against 100 ms since the visitor
			// was created.
			if ((this.visitedFileNumber % 100) == 0) {
				checkTimeout();
			}

			if (resource.isFile()) {
				String relativePath = getProject().getRelativeDocumentPath(resource.toURI()).toString();
				// Build output under unpackage is never offered, and dist is also skipped for
				// projects with the UniApp_Vue nature.
				if (relativePath.startsWith(UNPACKAGE_DIR)||(getProject().hasNature("UniApp_Vue")&&relativePath.startsWith(DIST_DIR))) {
					return false;
				}
				
				String fname = resource.getName();
				String extend = getExtention(fname);
				if (!checkFileExtend(extend)) {
					return false;
				}

				// Tested before adding, so 401 files can be added before the next accepted file
				// throws the cancel.
				if (getCount() > FILE_MAX_COUNT) {
					throw new CoreException(Status.CANCEL_STATUS);
				}

				// 不添加隐藏文件
				if (fname.charAt(0) == '.') {
					return false;
				}

				// Yields null when the path cannot be expressed in the current mode, for example a
				// file outside the document's folder under "./".
				fname = computeFileNameWithCurrentFile(resource);

				// 无法计算路径时跳过
				if (StringUtil.isBlank(fname)) {
					return false;
				}

				createFileSpecialProposal(result, resource, fname, extend, isHTML);
				addCount();

				// A bare name such as "img/a.png" also gets a "./img/a.png" variant; that extra
				// proposal does not raise the count.
				if (shouldAppendRelativeFile(fname)) {
					fname = "./" + fname;
					createFileSpecialProposal(result, resource, fname, extend, isHTML);
				}

				return false;
			} else if (resource.isDirectory()) {
				if (UNPACKAGE_DIR.equals(resource.getName()) || "node_modules".equals(resource.getName())) {
					return false;
				}
			}
			return true;
		}

		private void checkTimeout() throws CoreException {
			if (System.currentTimeMillis() - this.startTime > VISIT_TIMEOUT) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
		}
	}

	public void createFileSpecialProposal(Set<ICompletionProposal> list, File file, String fname, String extend,
			boolean isHTML) {
		ICompletionProposal proposal = createFileProposal(file, fname, isHTML);
		list.add(proposal);
	}

	public boolean shouldAppendRelativeFile(String fname) {
		if (fname.startsWith("/") || fname.startsWith("../") || fname.startsWith("./") || fname.startsWith("@/")) {
			return false;
		}
		return true;
	}

	public boolean checkFileExtend(String fname) {
		return true;
	}

	public ICompletionProposal createFileProposal(File file, String fname, boolean isHTML) {

		Completion proposal = null;
		// lastIndexOf returns -1 when absent. "img/a.png" gives 100, then -10 × -1 = 10.
		// "./img/a.png" gives 0. "../a.png" gives 0, then "./" at index 1 gives -10. "../../a.png"
		// gives -300. Nearer paths therefore rank higher.
		int priority = -100 * fname.lastIndexOf("../");
		if (priority >= 0) {
			priority = -10 * fname.lastIndexOf("./");
		}
		// IN_JS_CSS and IN_JS_HTML recompute the name for JS documents, and the CSS variants wrap
		// it in url(...). Any other location type leaves the proposal null.
		switch (specialValueLocationType) {
		case IN_HTML:
			ValueElement value = createValueElement(fname);
			proposal = Completion.create(Completion.Type.FILE, value.getName(), value.getDescription(), fname, -1, priority, replaceRange);

			break;
		case IN_JS_CSS:
			fname = computeInJSFileName(file, fname);
			fname = "url(" + fname + ")";
			proposal = Completion.create(Completion.Type.FILE, fname, null, fname, -1, priority, replaceRange);
			break;
		case IN_JS_HTML:
			fname = computeInJSFileName(file, fname);
			proposal = Completion.create(Completion.Type.FILE, fname, null, fname, -1, priority, replaceRange);
			break;
		case IN_CSS:
			fname = "url(" + fname + ")";
			proposal = Completion.create(Completion.Type.FILE, fname, null, fname, -1, priority, replaceRange);
			break;
		}
		if (proposal != null) {

			final String displayName = proposal.displayName;
			proposal.info = new AbstractCompletionInfo() {
				@Override
				public String getProposalInfo() {
					StringBuffer sb = new StringBuffer();
					sb.append("<b>" + displayName + "</b>");
					return sb.toString();
				}
			};
		}
		return proposal;
	}

	/**
	 * Only a document whose URI ends in ".js" is changed. If exactly one HTML file references it,
	 * the path is taken relative to that HTML file. Otherwise it becomes a project-relative path
	 * with a leading "/".
	 */
	protected String computeInJSFileName(File file, String fname) {
		if (_queryHelper == null) {
			_queryHelper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		}
		Map<String, Set<String>> results = _queryHelper.getJSReferences(getIndex());
		// A missing reference map is treated as empty, so the code falls through to the
		// project-relative branch.
		if (results == null) {
			results = Collections.<String, Set<String>>emptyMap();
		}
		String fileLocation = getURI().toString();
		if (fileLocation.endsWith(".js")) {

			Set<String> htmlFiles = results.get(fileLocation);
			File project = new File(getProjectURI());

			if (htmlFiles != null && htmlFiles.size() == 1) {
				File htmlFile = new File(project, htmlFiles.iterator().next());
				fname = URIUtils.relativeURI(htmlFile.toURI().toString(), file.toURI().toString());
			} else {
				fname = this.getProject().getRelativeDocumentPath(file.toURI()).toString();
				if (!fname.startsWith("/")) {
					fname = "/" + fname;
				}
			}
		}
		return fname;
	}

	public ValueElement createValueElement(String name) {

		ValueElement value = new ValueElement();
		value.setName(name);
		return value;
	}

	public String getExtention(String fileName) {
		return new Path(fileName).getFileExtension();
	}

	/**
	 * A JS document asked for CSS values switches to IN_JS_CSS; the change stays in the field for
	 * later calls.
	 */
	public void init() {
		if (getDocument() != null && getDocument().isJavascript()
				&& specialValueLocationType == SpecialValueLocationType.IN_CSS) {
			setLocationType(SpecialValueLocationType.IN_JS_CSS);
		}
	}

	@Override
	public void setLocationType(SpecialValueLocationType specialValueLocationType) {
		this.specialValueLocationType = specialValueLocationType;
	}

	/**
	 * In absolute mode, a path that cannot be resolved under the source root, or that resolves to
	 * an absolute URI, gives null. In relative mode, the path is taken from the document's URI,
	 * and the current prefix is prepended in both modes.
	 */
	protected String computeFileNameWithCurrentFile(File resource) {
		// 如果是绝对路径方式从项目的source root目录下面相对路径计算
		if (fComputeAbsolutePath) {
			URI relativeUri = this.getProject().getRelativeSourceRootPath(resource.toURI());
			if (relativeUri != null && !relativeUri.isAbsolute()) {
				return getPathPrefix() + relativeUri.toString();
			}
			return null;
		} else {
			if ("./".equals(getPathPrefix())) {
				File dir = new File(getDocument().getURI());
				String dirpath = dir.getParentFile().getAbsolutePath();
				// A prefix test against the document's directory and its separator, so "./"
				// only lists files below it.
				if (!resource.getAbsolutePath().startsWith(dirpath + File.separator)) {
					return null;
				}
			}
			String path = URIUtils.relativeURI(getDocument().getURI().toString(), resource.toURI().toString());

			return getPathPrefix() + path;
		}
	}

	protected String getPathPrefix() {
		// Treats a null prefix as empty so callers can always concatenate.
		return fPathPrefix == null ? "" : fPathPrefix;
	}

}
