/*
 * Proposes file and folder paths as FILE completions, one directory level at a time. The text
 * typed up to its last "/" names a folder. That folder is read from the project's source root when
 * it starts with "/", and from the current document's folder otherwise. Each entry whose name does
 * not start with "." becomes that folder plus its name, and a folder gets a trailing "/".
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes any file or folder one level at a time, so never walking the project: the entries of
 * the folder typed before the caret up to its last "/" (from the source root for "/").
 */
public class URLSpecialListHandler extends CommonSpecialListHandler implements ISpecialValueListLocationType {

	private boolean fNeedAddURL;

	public void setNeedAddURL(boolean needAddURL) {
		fNeedAddURL = needAddURL;
	}

	@Override
	public void setLocationType(SpecialValueLocationType type) {
		setNeedAddURL(type == SpecialValueLocationType.IN_CSS || type == SpecialValueLocationType.IN_JS_CSS);
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		int start = replaceRange.getStartingOffset();
		String typed = offset > start ? getDocument().get(start, offset - start) : "";
		// For "img/ic" the folder is "img/"; with no "/", lastIndexOf gives -1, so the folder is
		// empty and the base folder itself is listed.
		String folder = typed.substring(0, typed.lastIndexOf('/') + 1);
		File base = folder.startsWith("/") ? new File(getProject().getSourceRoot()) : new File(getURI()).getParentFile();
		File[] children = new File(base, folder).listFiles(file -> !file.getName().startsWith("."));
		for (File child : children == null ? new File[0] : children) {
			String name = folder + child.getName() + (child.isDirectory() ? "/" : "");
			name = fNeedAddURL ? "url(" + name + ")" : name;
			Completion c = Completion.create(Completion.Type.FILE, name, null, name, -1, 0, replaceRange);
			// Picking a folder reopens the assist, so the next level can be chosen.
			c.triggerAssist = child.isDirectory();
			result.add(c);
		}
	}
}
