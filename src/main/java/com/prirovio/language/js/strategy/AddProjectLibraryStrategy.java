/*
 * Adds completion proposals from the current project's own index: named classes become
 * property-style entries, and the project's visible globals are added by kind. The bit mask given
 * to the constructor picks which groups doCompute adds, each tested the same way. A mask of CLASS
 * alone stops after the classes.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 将 当前项目的库的定义加入
 */
public class AddProjectLibraryStrategy extends CommonStrategy {

    public static final int CLASS = 1;
    public static final int CONSTRUCTOR = 16;
    public static final int PROPERTY = 256;
    public static final int FUNCTION = 4096;
    /**
     * 4369 is 1 + 16 + 256 + 4096, every flag at once.
     */
    public static final int ALL = 4369;

    /**
     * Set once at construction; a group is enabled when (fType & flag) == flag.
     */
    private int fType;

    public AddProjectLibraryStrategy(int type) {
        this.fType = type;
    }

    @Override
    protected void doCompute(Collection<ICompletionProposal> result,
            LocationInfo location, int offset) {
        AssistHelper.checkState();
        if ((fType&CLASS) == CLASS) {
            List<TypeElement> types = indexHelper.getTypes(getIndex());
            if (!CollectionsUtil.isEmpty(types)) {
                for (TypeElement type : types) {
                	if(type.isInternal()){
						continue;
					}
                    String typeName = JSTypeUtil.getClassType(type.getName());
                    // Internal types are skipped, as are class names that are empty or contain .
                    // or /. For example, a.B is dropped and B is kept.
                    if (StringUtil.isEmpty(typeName)||typeName.contains(".")||typeName.contains("/")) {
                        continue;
                    }
                    // Each kept type is wrapped as a PropertyElement typed with its full name,
                    // named by its class name, and carrying its description and deprecation.
                    PropertyElement prop = new PropertyElement();
                    prop.addType(type.getName());
                    prop.setName(typeName);
                    prop.setDescription(type.getDescription());
                    prop.setIsDeprecated(type.isDeprecated());
                    result.add(createCompletion(prop));
                }
            }
            // Only a mask of exactly CLASS makes fType | CLASS equal CLASS, so the globals are
            // skipped just then; ALL gives 4369 and continues.
            if ((fType|CLASS) == CLASS) {
                return;
            }
        }
        // Project globals for this file come from the project index and are filtered with
        // isVisibleFilter.
        Collection<PropertyElement> projectGlobals = indexHelper.getGlobals(getIndex(),getProject(), getURI().toString());
        if (!CollectionsUtil.isEmpty(projectGlobals)) {
            for (PropertyElement property : CollectionsUtil.filter(projectGlobals,isVisibleFilter)) {
                // FUNCTION takes every function, constructors included; CONSTRUCTOR alone takes
                // only the constructors. Under ALL, a constructor function is added once.
                if ((fType&FUNCTION) == FUNCTION) {
                    if (property instanceof FunctionElement) {
                        result.add(createCompletion(property));
                    }
                } else if ((fType&CONSTRUCTOR) == CONSTRUCTOR) {
                    if (property instanceof FunctionElement) {
                        FunctionElement fe = (FunctionElement) property;
                        if (fe.isConstructor()) {
                            result.add(createCompletion(property));
                        }
                    }
                }
                // Non-function globals are added under PROPERTY independently of the function
                // branch above.
                if ((fType&PROPERTY) == PROPERTY) {
                    if (!(property instanceof FunctionElement)) {
                        result.add(createCompletion(property));
                    }
                }
            }
        }
    }

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		// The project library offers no function details, so this returns null.
		return null;
	}
}
