/*
 * Plain enum of named constants with no fields, constructors or methods, so each constant carries
 * only its name and ordinal.
 */
package account;

public enum LaunchSource {

    Unknow,
    Person,
    ExitApp,
    Cloud,
    QRCode,
    JSAuthor,
    JSSwitchUser,
    OpenAuthor,
    AppLock,
    OnlineShop,
    Welcome,
    JSChangePwd,
    JSBindPhone,
    MESSAGE,
    SEAT,
    SEARCH,
    ACCOUNTSAFE,
    SwitchUser,
    RESETSOFTPSW,
    ORDER,
    mLauncherBy,
    UserGift,
    CloudSync
}
