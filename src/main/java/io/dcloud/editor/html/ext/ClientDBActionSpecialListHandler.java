/*
 * Builds completion proposals for clientDB action names by walking the uni-clientDB-actions folder
 * under both the cloudfunctions-aliyun and cloudfunctions-tcb roots of the project. Each file's
 * path relative to that folder, with the file extension removed, becomes an action name. Names are
 * gathered in a set, so the same action under both roots appears once. Every non-blank name is
 * then added as an attribute completion over the stored replace range.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.core.util.StringUtil;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class ClientDBActionSpecialListHandler extends CommonSpecialListHandler {
    IRange _replaceRange;

    @Override
    public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result,
                                          boolean isHTML) {

        this._replaceRange = repalceRange;
        Collection<String> values = new HashSet<String>();
        String[] cfs = {"cloudfunctions-aliyun", "cloudfunctions-tcb"};
        // Shared by both roots and counting directories as well as files; the limit is tested only
        // before each directory is popped, so entries from the directory being listed are all
        // still added.
        int actionsNumber = 0;
        for (String cf : cfs) {
            File actions = getProject().getFile(cf + "/uni-clientDB-actions");
            if (actions.exists()) {
                // An explicit stack gives a depth-first walk of nested folders without recursion.
                Stack<File> stack = new Stack<File>();
                stack.add(actions);
                while (!stack.isEmpty() && actionsNumber <= 1000) {
                    File dir = stack.pop();
                    for (File actionFile : dir.listFiles()) {
                        if (actionFile.isDirectory()) {
                            stack.add(actionFile);
                            actionsNumber++;
                        } else {
                            // 用相对路径反推actionName
                            String relativePath = actions.toURI().relativize(actionFile.toURI()).toString();
                            String actionName = Path.fromPortableString(relativePath).removeFileExtension().toPortableString();
                            values.add(actionName);
                            actionsNumber++;
                        }
                    }
                }
            }
        }

        for (Iterator<String> it = values.iterator(); it.hasNext();) {
            String actionName = it.next();
            if (StringUtil.isNotBlank(actionName)) {
                Completion c = Completion.create(Completion.Type.ATTRIBUTE, actionName, actionName, this._replaceRange);
                result.add(c);
            }
        }
    }


}
