package accountbinder;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Binder of the account module: the signed-in account's data.
 */
public class AccountBinder implements IBinder {

    public String getUserPhone() {
        return Account.getInstance().getPhone();
    }
}
