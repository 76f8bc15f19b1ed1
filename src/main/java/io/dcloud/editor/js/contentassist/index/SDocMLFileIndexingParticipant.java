/*
 * Reads an SDocML metadata file named by an index request and turns its types and aliases into a
 * list of type elements that ends with a built global type. requestIndex fills the shared
 * typeElementList field; saveIndex and submitIndex then read that field for the same request, so
 * requestIndex must run first. Because the list lives on the instance, each request's result
 * replaces the previous one.
 */
package io.dcloud.editor.js.contentassist.index;

import com.prirovio.index.service.IndexRequest;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.model.AliasElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.AbstractRemoteFileIndexingParticipant;
import io.dcloud.index.core.BuildContextType;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SDocMLFileIndexingParticipant extends AbstractRemoteFileIndexingParticipant
{
  /**
   * Holds the result of the last requestIndex call. It is null if loading failed before the list
   * was created, and it has no global type if a later step threw.
   */
  List<TypeElement> typeElementList;

  public boolean isEnableType(BuildContextType requestType)
  {
    // Every build context type is accepted.
    return true;
  }

  protected InputStream getSDocMLStream(IndexRequest dependentRequest)
    throws IOException
  {
    // The index URI is opened as a local file. The caller owns the stream, and requestIndex closes
    // it in its finally block.
    return new FileInputStream(new File(dependentRequest.getIndexURI()));
  }

  public void requestIndex(IndexRequest request, IProgressMonitor monitor)
  {
    if (request == null) {
      return;
    }

    // The load accounts for 45 of the 100 units. The rest is only finished by done().
    SubMonitor sub = SubMonitor.convert(monitor, 100);
    // A file that fails to load leaves no list, so no earlier file's types are saved under it.
    this.typeElementList = null;
    try
    {
      InputStream input = null;
      try {
        JSMetadataReader xmlReader = new JSMetadataReader();
        input = getSDocMLStream(request);
        xmlReader.loadXML(input, request.getIndexURI().toString());
        sub.worked(45);

        String globalTypeName = JSTypeUtil.getDefaultGlobalType();
        TypeElement globalType = JSTypeUtil.createGlobalType(globalTypeName);

        this.typeElementList = new ArrayList<TypeElement>();

        TypeElement[] types = xmlReader.getTypes();
        AliasElement[] aliases = xmlReader.getAliases();

        for (TypeElement type : types)
        {
          String typeName = type.getName();

          // Dotted names such as "a.b" and Class<...> types are kept unchanged and never touch the
          // global type.
          if ((typeName.contains(".")) || 
            (typeName.startsWith("Class<"))) {
            this.typeElementList.add(type);
          }
          else {
            List<FunctionElement> constructors = type.getConstructors();

            // After the constructors are moved, the other members of a type like Foo are re-owned
            // by its function-type name.
            if (!constructors.isEmpty())
            {
              // constructors move to the global type; the remaining members belong to the function type
              for (FunctionElement ctor : constructors) {
                type.removeProperty(ctor);
                globalType.addProperty(ctor);
              }

              String newTypeName = JSTypeUtil.toFunctionType(typeName);

              for (PropertyElement e : type.getProperties()) {
                e.setOwningType(newTypeName);
              }
            }
            else
            {
              // A type without constructors gets a global property with its own name and type. It
              // is added only if absent, so repeats do not create duplicates.
              PropertyElement prop = globalType.getProperty(typeName);

              if (prop == null) {
                prop = new PropertyElement();
                prop.setName(typeName);
                prop.addType(typeName);
                prop.setHasAllUserAgents();
                prop.setIsInternal(type.isInternal());

                globalType.addProperty(prop);
              }
            }

            this.typeElementList.add(type);
          }
        }
        // Each alias copies every global property named after the aliased type under the alias
        // name. It also adds a property typed as the class form of that type.
        for (AliasElement alias : aliases) {
          String typeName = alias.getType();
          List<PropertyElement> aliasProp = new ArrayList<PropertyElement>();

          for (PropertyElement gbProp : globalType.getProperties()) {
            if ((typeName.equals(gbProp.getName())) && 
              (gbProp != null)) {
              PropertyElement prop;
              if (gbProp instanceof FunctionElement)
                prop = new FunctionElement((FunctionElement)gbProp);
              else {
                prop = new PropertyElement(gbProp);
              }
              prop.setName(alias.getName());
              aliasProp.add(prop);
            }
          }
          // Copies are added only after the loop, so globalType is not changed while its
          // properties are being iterated.
          for (PropertyElement prop : aliasProp) {
            globalType.addProperty(prop);
          }

          PropertyElement prop = new PropertyElement();
          prop.setName(alias.getName());
          prop.addType(JSTypeUtil.toClassType(typeName));

          globalType.addProperty(prop);
        }
        // The global type is always last in the list, after every file type.
        this.typeElementList.add(globalType);
      } catch (Throwable e) {
        // Any failure is only logged, and the partial list stays in the field.
        IdeLog.logError(null, e);
      } finally {
        closeInputStream(input);
      }
    } finally {
      // The monitor is finished even when loading fails.
      sub.done();
    }
  }

  /**
   * A null stream is ignored. A failed close is printed, not rethrown.
   */
  protected void closeInputStream(InputStream input) {
    if (input != null)
      try {
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
  }

  public void saveIndex(IndexRequest request, Index index)
  {
    // The list, possibly null, is cached under the project index and the URI string. Proposals for
    // that URI are then flushed.
    JSIndexCacher.getInstance().addIndexCache(getProject(request).getIndex(), request.getIndexURI().toString(), this.typeElementList);

    JSIndexCacher.getInstance().flushProposal(getProject(request).getIndex(), request.getIndexURI());
  }

  public void submitIndex(IndexRequest request)
  {
    // The list is cached the same way as in saveIndex, then passed on as type elements without
    // flushing proposals.
    JSIndexCacher.getInstance().addIndexCache(getProject(request).getIndex(), request.getIndexURI().toString(), this.typeElementList);

    JSFileIndexingParticipant.submitTypeElements(request, this.typeElementList);
  }

  protected IParseRootNode getAST(ParseState parseState, String charset) throws CoreException
  {
    // No parse tree is produced, because this participant reads the XML directly.
    return null;
  }
}
