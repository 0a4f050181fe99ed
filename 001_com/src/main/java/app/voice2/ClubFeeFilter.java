/*
 * Subclasses supply matchesFee; accepts lets every user id through unless overridden.
 */
package app.voice2;

import app.message.model.ActionCallback;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

public abstract class ClubFeeFilter implements ActionCallback<BookInfo2> {
    public abstract boolean matchesFee(ClubFeeBean feeBean);

    public boolean accepts(String userId) {
        return true;
    }
}
