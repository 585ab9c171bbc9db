package unnamed;

import com.meltatra.im.net.Message;

/**
 *  This handles delivering live messages.
 */
 
 final class MessageDeliveryTask implements Runnable 
{

    /**
     * The subject is the recipient passed to MessageSender.deliver.
     */
    public MessageDeliveryTask(Message message, String subject)
    {
        this.message = message; 		        
        
        recipient = subject;
    }


    /** 
    *  run the task
    */
    
    public final void run()
    {
        MessageSender.deliver(message, recipient);
    }

    
    private Message message;
    private String recipient;
    
};
