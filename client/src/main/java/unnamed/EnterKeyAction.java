package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

/**
 *  This class overrides the OpenJFC enter key action.
 *  This is so that the message can be sent when ENTER is
 *  pressed.
 */

class EnterKeyAction extends DefaultEditorKit.InsertBreakAction
{
    EnterKeyAction(MessageEditor editor) { this.editor = editor; } 

    /**
     * The default break insertion runs first, then the message is sent.
     */
    public final void actionPerformed(ActionEvent e) 
    { 
        super.actionPerformed(e);
        
        //
        // Send our message.
        //
        
        editor.send();
        
    }

    private final MessageEditor editor;



}
