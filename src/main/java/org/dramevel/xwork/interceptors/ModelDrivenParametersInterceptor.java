package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.ModelDriven;
import com.opensymphony.xwork.interceptor.Interceptor;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Interceptor works like the webwork Parameters Interceptor but
 * populates the 'model' object. This behavior is accomplished by using a
 * separate OgnlValueStack with the Action's model pushed onto it.
 *
 * Action parameters that are not acceptable (e.g. contain =, comma or #) are
 * ignored, and the ModelDriven action is allowed to handle the action as it
 * sees fit.
 */
public class ModelDrivenParametersInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(ModelDrivenParametersInterceptor.class);

  // Plain property paths only: identifiers joined by dots, with numeric or quoted-word indexes.
  private static final Pattern ACCEPTED_NAME =
      Pattern.compile("\\w+((\\.\\w+)|(\\[\\d+\\])|(\\['\\w+'\\]))*");

  public void init()
  {
    // do nothing
  }

  public void destroy()
  {
    // do nothing
  }

  public String intercept(ActionInvocation invocation) throws Exception
  {
    final Action action = invocation.getAction();
    // Parameters go onto the model, not the action, through a private value stack.
    if (action instanceof ModelDriven)
    {
      final ActionContext context = invocation.getInvocationContext();
      final Map parameters = context.getParameters();
      final Object model = ((ModelDriven)invocation.getAction()).getModel();
      // With no parameters or no model nothing is set, but the action still runs.
      if ((parameters != null) && (model != null))
      {
        // This stack holds only the model, so names resolve against model properties at the top
        // level, e.g. "real.position" rather than "model.real.position".
        final OgnlValueStack stack = new OgnlValueStack();
        final Map stackContext = stack.getContext();

        // Instruct workflow system to allow it to create intermediate
        // objects if they don't exist (e.g. real.position when new object
        // is created and position is null)
        stackContext.put("xwork.NullHandler.createNullObjects", Boolean.TRUE);
        // Disallow the user from executing methods: only allow
        // property setting
        stackContext.put("xwork.MethodAccessor.denyMethodExecution", Boolean.TRUE);
        // flag type errors and auto use the xwork error reporting
        stackContext.put("report.conversion.errors", Boolean.TRUE);

        // push the model onto the stack so that the first level of our
        // navigation is in context (e.g. "real" instead of "bean" with
        // the manual push)
        stack.push(model);

        for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); )
        {
          Map.Entry entry = (Map.Entry)i.next();
          String name = entry.getKey().toString();
          // Names with '=', ',' or '#' are logged and skipped; the other parameters are still
          // applied.
          if (acceptableName(name))
          {
            if (sf_logger.isDebugEnabled())
            {
              // Multi-valued parameters arrive as String[]; each element is logged, but the whole
              // array is passed to setValue.
              if (entry.getValue() instanceof String[])
              {
                String[] s = (String[])entry.getValue();
                for (int x=0; x<s.length; x++)
                {
                  sf_logger.debug("Setting " + entry.getKey().toString() + "[" + x +"] = " + s[x]);
                }
              }
              else
              {
                sf_logger.debug("Setting " + entry.getKey().toString() + " = " + entry.getValue());
              }
            }
            stack.setValue(name, entry.getValue());
          }
          else
          {
            sf_logger.warn("Not an acceptable property name: " + name);
          }
        }

        // report any conversion errors back into the main ActionContext
        if (stackContext.containsKey("com.opensymphony.xwork.ActionContext.conversionErrors"))
        {
          sf_logger.warn("Got conversion errors");
          // Conversion errors land in the private stack's context, so they are copied into the
          // action's context for the usual error reporting.
          Map conversionErrors = (Map)stackContext.get("com.opensymphony.xwork.ActionContext.conversionErrors");
          context.getConversionErrors().putAll(conversionErrors);
        }
      }
    }
    return invocation.invoke();
  }

  /**
   * Checks to see if the parameter name is acceptable for use
   * in the ValueStack (e.g. protects us from =/,/# chars).
   *
   * @param name       the name of the parameter being checked
   * @return             true if parameter is acceptable, otherwise false
   */
  private boolean acceptableName(String name)
  {
    // Example: "a.b" passes; "a=b", "a,b" and "#a" fail.
    return (name.indexOf('=') == -1) && (name.indexOf(',') == -1)
           && (name.indexOf('#') == -1) && ACCEPTED_NAME.matcher(name).matches();
  }
}
