package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes any file or folder, one folder level at a time: the entries of the folder named by what
 * is typed before the caret up to its last "/" ("img/" lists img/, "/" the source root, nothing the
 * document's folder). Folders end in "/" and open completion again. This never walks the whole
 * project, which is why FileSpecialListHandler falls back to it.
 */
public class URLSpecialListHandler extends CommonSpecialListHandler implements ISpecialValueListLocationType {

	private boolean fNeedAddURL;

	/** Whether names are wrapped in url(), as CSS wants them. */
	public void setNeedAddURL(boolean needAddURL) {
		fNeedAddURL = needAddURL;
	}

	@Override
	public void setLocationType(SpecialValueLocationType locationType) {
		setNeedAddURL(locationType == SpecialValueLocationType.IN_CSS
				|| locationType == SpecialValueLocationType.IN_JS_CSS);
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		int start = replaceRange.getStartingOffset();
		String typed = offset > start ? getDocument().get(start, offset - start) : "";
		if (typed.startsWith("url(")) {
			typed = typed.substring(4);
		}
		String folder = typed.substring(0, typed.lastIndexOf('/') + 1);
		File base = folder.startsWith("/") ? new File(getProject().getSourceRoot())
				: new File(getURI()).getParentFile();
		File[] children = new File(base, folder).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName();
			if (name.startsWith(".") || FileSpecialListHandler.UNPACKAGE_DIR.equals(name)
					|| "node_modules".equals(name)) {
				continue;
			}
			name = folder + name + (child.isDirectory() ? "/" : "");
			if (fNeedAddURL) {
				name = "url(" + name + ")";
			}
			Completion c = Completion.create(Completion.Type.FILE, name, null, name, -1, child.isDirectory() ? 1 : 0,
					replaceRange);
			c.triggerAssist = child.isDirectory();
			result.add(c);
		}
	}
}
