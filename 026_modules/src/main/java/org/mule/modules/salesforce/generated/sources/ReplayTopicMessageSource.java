/*
 * Subscribes a Mule flow to a Salesforce topic with replay settings, and later cancels that
 * subscription. The setters only store raw values. start() converts each one to the declared type
 * of its paired underscore field, then runs the connector's replayTopic call through the module's
 * process template, passing this source as the callback that receives events. The returned stop
 * handle is kept for stop(), so start must succeed before there is anything to cancel.
 */
package org.mule.modules.salesforce.generated.sources;

import java.util.List;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.callback.SourceCallback;
import org.mule.api.callback.StopSourceCallback;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.ClusterizableMessageSource;
import org.mule.config.i18n.CoreMessages;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.security.oauth.callback.ProcessCallback;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;

/**
 * Message source: replayTopic
 *
 */
public class ReplayTopicMessageSource
    extends AbstractListeningMessageProcessor
    implements FlowConstructAware, MuleContextAware, Startable, Stoppable, ClusterizableMessageSource
{
    /**
     * Configured values stay as Object until start(); the underscore fields are never assigned and
     * serve only as reflection targets whose declared types drive conversion.
     */
    protected Object topic;
    protected String _topicType;
    protected Object replayOption;
    protected ReplayOption _replayOptionType;
    protected Object replayId;
    protected String _replayIdType;
    protected Object autoReplay;
    /**
     * Primitive boolean makes the conversion target boolean.class, while the result is cast to
     * Boolean.
     */
    protected boolean _autoReplayType;
    /**
     * Remains null until the connector's replayTopic call returns inside the template, making
     * stop() a no-op before then.
     */
    private StopSourceCallback stopSourceCallback;

    public ReplayTopicMessageSource(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    public void setAutoReplay(Object value) {
        this.autoReplay = value;
    }

    public void setReplayOption(Object value) {
        this.replayOption = value;
    }

    public void setTopic(Object value) {
        this.topic = value;
    }

    public void setReplayId(Object value) {
        this.replayId = value;
    }

    public void start()
        throws MuleException
    {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter so its process template can run the
            // subscription.
            moduleObject = findOrCreate(null, false, null);
            final ProcessTemplate<Object,Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // This source is the callback the connector pushes topic events into.
            final SourceCallback sourceCallback = this;
            // Conversion uses a null event and the named field's generic type; a misspelled field
            // name raises NoSuchFieldException, caught by the general handler below.
            final String transformedTopic = ((String) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_topicType").getGenericType(),null,topic));;
            final ReplayOption transformedReplayOption = ((ReplayOption) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_replayOptionType").getGenericType(),null,replayOption));;
            final String transformedReplayId = ((String) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_replayIdType").getGenericType(),null,replayId));;
            final Boolean transformedAutoReplay = ((Boolean) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_autoReplayType").getGenericType(),null,autoReplay));;
            // The template receives the callback with no managed exceptions and isProtected false,
            // and passes the connector instance to process.
            processTemplate.execute(new ProcessCallback<Object,Object>() {


                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                public Object process(Object object)
                    throws Exception
                {
                        // The stop handle is only set here, after the template has invoked
                        // process.
                        stopSourceCallback = ((SalesforceConnector) object).replayTopic(transformedTopic, transformedReplayOption, transformedReplayId, transformedAutoReplay, sourceCallback);
                        return null;
                }

            }
            , null, ((MuleEvent) (null)));
        } catch (MessagingException _x) {
            // MessagingException is routed with its own event to the flow's exception listener;
            // any other failure goes to the context listener, and start never rethrows.
            FlowConstruct flowConstruct = getFlowConstruct();
            flowConstruct.getExceptionListener().handleException(_x, _x.getEvent());
        } catch (Exception _x) {
            getMuleContext().getExceptionListener().handleException(_x);
        }
    }

    public void stop()
        throws MuleException
    {
        if (stopSourceCallback!= null) {
            try {
                stopSourceCallback.stop();
            } catch (Exception e) {
                // A cancellation failure is wrapped in a MessagingException naming replayTopic,
                // with no event.
                throw new MessagingException(CoreMessages.failedToStop("replayTopic"), ((MuleEvent) null), e);
            }
        }
    }

}
