package unnamed;

import com.meltatra.im.net.Message;

/**
 *  This handles delivering live messages.
 */
 
 final class MessageDeliveryTask implements Runnable 
{

    /**
     * The subject is the directory passed to MessageSender.saveImages.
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
        MessageSender.saveImages(message, recipient);
    }

    
    private Message message;
    private String recipient;
    
};
