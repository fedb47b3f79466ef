/*
 * Subscribes a Mule flow to a Salesforce streaming channel with replay settings, and later cancels
 * that subscription. The setters only store raw configured values. start() converts each value to
 * the declared type of its matching underscore field, then runs the connector's
 * replayStreamingChannel call through the module's process template, passing this source as the
 * callback that receives events. The stop handle returned by that call is kept so stop() can end
 * the subscription, which means start must succeed before stop has anything to cancel.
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
 * Message source: replayStreamingChannel
 *
 */
public class ReplayStreamingChannelMessageSource
    extends AbstractListeningMessageProcessor
    implements FlowConstructAware, MuleContextAware, Startable, Stoppable, ClusterizableMessageSource
{
    /**
     * Raw configured values are held as Object and converted only in start(); each paired
     * underscore field is never assigned and exists only so its declared type can be read by
     * reflection as the conversion target.
     */
    protected Object streamingChannel;
    protected String _streamingChannelType;
    protected Object replayOption;
    protected ReplayOption _replayOptionType;
    protected Object replayId;
    protected String _replayIdType;
    protected Object autoReplay;
    /**
     * Declared as primitive boolean, so the conversion target is boolean.class, while start()
     * casts the result to the wrapper Boolean.
     */
    protected boolean _autoReplayType;
    protected Object bufferSizeInBytes;
    protected Long _bufferSizeInBytesType;
    /**
     * Handle returned by the connector when the subscription starts; it stays null until process
     * has run, so stop() does nothing before a successful start.
     */
    private StopSourceCallback stopSourceCallback;

    public ReplayStreamingChannelMessageSource(String operationName) {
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

    public void setReplayId(Object value) {
        this.replayId = value;
    }

    public void setBufferSizeInBytes(Object value) {
        this.bufferSizeInBytes = value;
    }

    public void setStreamingChannel(Object value) {
        this.streamingChannel = value;
    }

    public void start()
        throws MuleException
    {
        Object moduleObject = null;
        try {
            // Obtains the connector module object, which must be a ProcessAdapter so its process
            // template can wrap the subscription call.
            moduleObject = findOrCreate(null, false, null);
            final ProcessTemplate<Object,Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // Because this source is passed to the connector as the callback, incoming streaming
            // events reach the flow through this object.
            final SourceCallback sourceCallback = this;
            // Values are converted with a null event, using the generic type of the named field; a
            // wrong field name throws NoSuchFieldException, which the general catch below handles.
            final String transformedStreamingChannel = ((String) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_streamingChannelType").getGenericType(),null,streamingChannel));;
            final ReplayOption transformedReplayOption = ((ReplayOption) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_replayOptionType").getGenericType(),null,replayOption));;
            final String transformedReplayId = ((String) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_replayIdType").getGenericType(),null,replayId));;
            final Boolean transformedAutoReplay = ((Boolean) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_autoReplayType").getGenericType(),null,autoReplay));;
            final Long transformedBufferSizeInBytes = ((Long) this.transform(getMuleContext(),((MuleEvent) (null)), this.getClass().getDeclaredField("_bufferSizeInBytesType").getGenericType(),null,bufferSizeInBytes));;
            // The template is given the callback with no managed exceptions and isProtected false,
            // and invokes process with the connector instance.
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
                        // Assigned inside the callback, so the handle exists only once the
                        // template has actually invoked process.
                        stopSourceCallback = ((SalesforceConnector) object).replayStreamingChannel(transformedStreamingChannel, transformedReplayOption, transformedReplayId, transformedAutoReplay, transformedBufferSizeInBytes, sourceCallback);
                        return null;
                }

            }
            , null, ((MuleEvent) (null)));
        } catch (MessagingException _x) {
            // A MessagingException carries its own event and goes to the flow's exception
            // listener; other failures, such as reflection or cast errors, go to the context-wide
            // listener; start never rethrows either kind.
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
                // A failure while cancelling is rethrown as a MessagingException naming the
                // operation, with no event attached.
                throw new MessagingException(CoreMessages.failedToStop("replayStreamingChannel"), ((MuleEvent) null), e);
            }
        }
    }

}
