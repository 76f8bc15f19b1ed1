/*
 * Adds completion proposals from the core library: named classes become property-style entries,
 * and the globals visible from the current file are added as functions, constructors or
 * properties. The bit mask given to the constructor chooses which of these groups doCompute adds.
 * Every query goes through the inherited indexHelper after AssistHelper.checkState. getFuncDetail
 * queries window functions but returns null.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 将 window 上的属性 和核心的类 库的定义加入
 */
public class AddCoreLibraryStrategy extends CommonStrategy {

	public static final int CLASS = 1;
	public static final int CONSTRUCTOR = 16;
	public static final int PROPERTY = 256;
	public static final int FUNCTION = 4096;
	/**
	 * ALL is the sum of the four flags, 1 + 16 + 256 + 4096 = 4369, so every group test below
	 * passes for it.
	 */
	public static final int ALL = 4369;

	/**
	 * Bit mask of CLASS, CONSTRUCTOR, PROPERTY and FUNCTION, fixed at construction; each group is
	 * enabled when (fType & flag) == flag.
	 */
	private int fType;

	public AddCoreLibraryStrategy(int type) {
		this.fType = type;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result,
			LocationInfo location, int offset) {
        AssistHelper.checkState();
		if ((fType&CLASS) == CLASS) {
			List<TypeElement> types = indexHelper.getTypes();
			if (!CollectionsUtil.isEmpty(types)) {
				for (TypeElement type : types) {
					if(type.isInternal()){
						continue;
					}
					String typeName = JSTypeUtil.getClassType(type.getName());
					if(typeName!=null&&typeName.startsWith("plus.")){
						continue; // plus 开头的类型不提示
					}
					// Types marked internal and class names starting with plus. are skipped. Each
					// remaining type is wrapped as a PropertyElement typed with its full name but
					// named by its class type, so createCompletion renders it like a property.
					PropertyElement prop = new PropertyElement();
					prop.addType(type.getName());
					prop.setName(JSTypeUtil.getClassType(type.getName()));
					prop.setDescription(type.getDescription());
					prop.setIsDeprecated(type.isDeprecated());
					result.add(createCompletion(prop));
				}
			}
			// fType | CLASS equals CLASS only when no other flag is set, so a CLASS-only strategy
			// stops after the types. With ALL, 4369 | 1 stays 4369, which is not 1, so it goes on
			// to the globals.
			if ((fType|CLASS) == CLASS) {
				return;
			}
		}
		// Core globals are looked up for this project and file URI, and only those passing
		// isVisibleFilter are offered.
		Collection<PropertyElement> globals = indexHelper.getCoreGlobals(getProject(),
				getURI().toString());
		if (!CollectionsUtil.isEmpty(globals)) {
			for (PropertyElement property : CollectionsUtil.filter(globals,isVisibleFilter)) {
				// FUNCTION takes every function, constructors included; CONSTRUCTOR alone takes
				// only the constructors. With ALL, a constructor is added once.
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
				// The PROPERTY test stands apart from the function branch, so non-function globals
				// are added alongside functions when both flags are set.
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
        AssistHelper.checkState();
        
        List<FunctionElement> types = indexHelper.getFunctions(getProject().getIndex(), "window", location.activeNode.getText(), true);
        List<String> typeNames = new ArrayList<String>();
        typeNames.add("window");
        indexHelper.getFunctions(getProject().getIndex(), typeNames);
         for (FunctionElement element : types){
         }
		
		// The collected window functions are not turned into detail maps; the null returned here
		// is skipped by the null check in AddPropertyStrategy.addWindowFunctions.
		return null;
	}
}
