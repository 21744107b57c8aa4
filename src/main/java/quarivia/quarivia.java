package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class quarivia {
    public PhoneCore common;
    public SipStack mainthread;
    public int modulestatus;
    public static int stopfromapi;
    public WpApi wpapi;
    public boolean API_Accept(int a0) { return false; }
    public boolean API_AcceptStrict(int a0) { return false; }
    public boolean API_AddAccount(String a0) { return false; }
    public boolean API_AddAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7, int a8) { return false; }
    public boolean API_AddAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7, boolean a8) { return false; }
    public boolean API_AddAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7) { return false; }
    public boolean API_AddContact(String a0) { return false; }
    public boolean API_AddLog(String a0) { return false; }
    public boolean API_AddLog(int a0, String a1) { return false; }
    public boolean API_AddToBlacklist(String a0) { return false; }
    public boolean API_AddToWhitelist(String a0) { return false; }
    public boolean API_AddVideo(int a0, int a1, int a2) { return false; }
    public boolean API_Call(int a0, String a1) { return false; }
    public boolean API_Call(int a0, String a1, int a2) { return false; }
    public boolean API_CallEx(int a0, String a1, int a2) { return false; }
    public int API_CanShowLicKeyUserInputEx() { return 0; }
    public boolean API_CapabilityRequest(String a0, String a1) { return false; }
    public boolean API_CapabilityRequest() { return false; }
    public boolean API_CheckBLF(String a0) { return false; }
    public void API_CheckConnection() {}
    public boolean API_CheckPresence(String a0) { return false; }
    public boolean API_CheckVoicemail(int a0) { return false; }
    public boolean API_CheckVoicemail() { return false; }
    public boolean API_ClearCredentials() { return false; }
    public boolean API_Conf(String a0) { return false; }
    public boolean API_ConfEx(int a0, String a1, boolean a2, int a3) { return false; }
    public boolean API_CredentialsChanged(String a0, String a1) { return false; }
    public boolean API_DelAccount(String a0) { return false; }
    public boolean API_DelAccount(String a0, boolean a1) { return false; }
    public boolean API_DelContact(String a0) { return false; }
    public boolean API_DelSettings(int a0) { return false; }
    public boolean API_DelSettings() { return false; }
    public boolean API_DisableBLF(String a0) { return false; }
    public boolean API_Dtmf(int a0, String a1) { return false; }
    public boolean API_ED137PTT(int a0, int a1, int a2) { return false; }
    public boolean API_Forward(int a0, String a1) { return false; }
    public String API_GetAccount(String a0) { return null; }
    public String API_GetAccount(String a0, boolean a1) { return null; }
    public String API_GetAccountForLine(int a0) { return null; }
    public String API_GetAccountForLine(int a0, boolean a1, int a2) { return null; }
    public String API_GetAccountForLine(int a0, boolean a1) { return null; }
    public String API_GetAccountForLine(int a0, int a1) { return null; }
    public int API_GetAccountRegState(String a0, String a1, String a2, String a3) { return 0; }
    public int API_GetAccountRegState(String a0, String a1, String a2, String a3, boolean a4, boolean a5) { return 0; }
    public String API_GetAccountRegStateString(String a0, String a1, String a2, String a3) { return null; }
    public String API_GetAccountRegStateString(String a0, String a1, String a2, String a3, boolean a4, boolean a5) { return null; }
    public String API_GetAddress() { return null; }
    public String API_GetAltWorkdir() { return null; }
    public String API_GetAudioDevice(int a0) { return null; }
    public String API_GetAudioDeviceList(int a0) { return null; }
    public String API_GetBindir() { return null; }
    public String API_GetBlacklist() { return null; }
    public String API_GetCallerID() { return null; }
    public String API_GetCallerID(int a0) { return null; }
    public String API_GetCallerID(int a0, int a1) { return null; }
    public String API_GetConfigHash() { return null; }
    public String API_GetContact(String a0) { return null; }
    public String API_GetContactName(String a0) { return null; }
    public String API_GetContactPhone(String a0) { return null; }
    public String API_GetContactPresence(String a0) { return null; }
    public String API_GetContactPresenceStr(String a0) { return null; }
    public String API_GetContactSIP(String a0) { return null; }
    public String API_GetContactSpeedDial(String a0) { return null; }
    public String API_GetContacts() { return null; }
    public String API_GetDeviceID() { return null; }
    public String API_GetDiscReasonText(String a0) { return null; }
    public String API_GetGlobalStatus() { return null; }
    public String API_GetIncomingDisplay(int a0) { return null; }
    public String API_GetLastCallDetails() { return null; }
    public String API_GetLastRecFileName() { return null; }
    public String API_GetLastRecInvite() { return null; }
    public String API_GetLastRecSIPMessage(String a0) { return null; }
    public String API_GetLastSentInvite() { return null; }
    public int API_GetLine() { return 0; }
    public String API_GetLineDetails(int a0) { return null; }
    public String API_GetLineParameter(int a0, String a1) { return null; }
    public int API_GetLineStatus(int a0) { return 0; }
    public String API_GetLineStatusText(int a0) { return null; }
    public String API_GetLogPath() { return null; }
    public String API_GetMAC() { return null; }
    public String API_GetMainAccount() { return null; }
    public String API_GetMainAccount(boolean a0, int a1) { return null; }
    public String API_GetMainAccount(boolean a0) { return null; }
    public String API_GetMainAccount(int a0) { return null; }
    public byte[] API_GetMedia(int a0) { return null; }
    public String API_GetMySIPURI(boolean a0) { return null; }
    public SIPNotification API_GetNotification() { return null; }
    public String API_GetParameter(String a0) { return null; }
    public String API_GetPresenceStatus() { return null; }
    public String API_GetProfileStatusText(String a0) { return null; }
    public String API_GetRegFailReason(boolean a0) { return null; }
    public String API_GetSDPField(int a0, String a1) { return null; }
    public String API_GetSIPHeader(int a0, String a1) { return null; }
    public String API_GetSIPMessage(int a0, int a1, int a2) { return null; }
    public String API_GetStatus(int a0) { return null; }
    public String API_GetStatus(int a0, int a1) { return null; }
    public int API_GetStatusId(int a0) { return 0; }
    public String API_GetUDeviceID() { return null; }
    public String API_GetVersion() { return null; }
    public String API_GetVideoRTPAddrForPlayback() { return null; }
    public int API_GetVolume(int a0) { return 0; }
    public int API_GetVolume(int a0, int a1) { return 0; }
    public String API_GetWhitelist() { return null; }
    public String API_GetWorkdir() { return null; }
    public String API_HTTPGet(String a0) { return null; }
    public boolean API_HTTPKeepAlive() { return false; }
    public boolean API_HTTPPost(String a0, String a1) { return false; }
    public String API_HTTPReq(String a0, String a1) { return null; }
    public boolean API_HTTPReqAsync(String a0, String a1) { return false; }
    public boolean API_HandleCall(int a0) { return false; }
    public boolean API_Hangup() { return false; }
    public boolean API_Hangup(int a0) { return false; }
    public boolean API_Hangup(int a0, String a1) { return false; }
    public int API_HiddenLine() { return 0; }
    public boolean API_Hold(int a0, boolean a1) { return false; }
    public boolean API_HoldChange(int a0) { return false; }
    public boolean API_Ignore(int a0) { return false; }
    public boolean API_Info(int a0, String a1) { return false; }
    public int API_IsEncrypted() { return 0; }
    public int API_IsInCall() { return 0; }
    public boolean API_IsIncomingVideo() { return false; }
    public int API_IsMuted(int a0) { return 0; }
    public int API_IsOnHold(int a0) { return 0; }
    public boolean API_IsOnline() { return false; }
    public boolean API_IsRegistered() { return false; }
    public int API_IsRegisteredEx() { return 0; }
    public boolean API_IsSpeaking() { return false; }
    public boolean API_IsTerminated() { return false; }
    public String API_ListAccounts() { return null; }
    public String API_ListAccounts(int a0, String a1, boolean a2, String a3) { return null; }
    public String API_LoadFile(String a0) { return null; }
    public boolean API_LoadFileRemote(String a0) { return false; }
    public String API_LoadFileRemoteSync(String a0) { return null; }
    public void API_MightStop() {}
    public boolean API_Mute(int a0, boolean a1) { return false; }
    public boolean API_MuteEx(int a0, boolean a1, int a2) { return false; }
    public boolean API_NATKeepAlive(String a0) { return false; }
    public boolean API_NeedRatingRequest() { return false; }
    public boolean API_NewUser(String a0) { return false; }
    public String API_NextCallID(String a0) { return null; }
    public void API_NoUnregister() {}
    public boolean API_NumExists() { return false; }
    public SIPNotification API_ParseNotification(String a0) { return null; }
    public boolean API_PeerIsMizu(int a0) { return false; }
    public boolean API_PlaySound(int a0, String a1, int a2, boolean a3, boolean a4, boolean a5, int a6, String a7, boolean a8) { return false; }
    public String API_Poll(boolean a0) { return null; }
    public String API_PollSync(boolean a0) { return null; }
    public boolean API_PushContactlist(String a0) { return false; }
    public boolean API_RTPHeaderExtension(int a0, int a1, int a2) { return false; }
    public boolean API_RTPHeaderExtension(int a0, int a1, String a2) { return false; }
    public String API_RTPStat(int a0) { return null; }
    public boolean API_ReStart() { return false; }
    public boolean API_RecFiles_Clear() { return false; }
    public boolean API_RecFiles_Del() { return false; }
    public boolean API_RecFiles_Upload() { return false; }
    public boolean API_Record(int a0) { return false; }
    public boolean API_Register(String a0, String a1, String a2, String a3, String a4, boolean a5) { return false; }
    public boolean API_Register() { return false; }
    public boolean API_RegisterEx(String a0) { return false; }
    public boolean API_Registered() { return false; }
    public boolean API_Reject(int a0) { return false; }
    public boolean API_RejectEx(int a0, String a1) { return false; }
    public boolean API_SaveFile(String a0, String a1) { return false; }
    public boolean API_SaveFileRaw(String a0, String a1) { return false; }
    public boolean API_SaveFileRemote(String a0, String a1) { return false; }
    public boolean API_SendChat(String a0, String a1) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2, String a3, int a4) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2, String a3) { return false; }
    public boolean API_SendChatIsComposing(int a0, String a1) { return false; }
    public boolean API_SendSIP(String a0) { return false; }
    public boolean API_SendSIPMessage(int a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_SendSMS(int a0, String a1, String a2) { return false; }
    public boolean API_SendSMS(int a0, String a1, String a2, String a3, int a4) { return false; }
    public boolean API_SendUSSD(int a0, String a1, String a2) { return false; }
    public boolean API_SendVideoRTP(int a0, byte[] a1, int a2) { return false; }
    public boolean API_ServerIsMizu() { return false; }
    public boolean API_SetAccount(String a0) { return false; }
    public boolean API_SetAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7, int a8) { return false; }
    public boolean API_SetAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7, boolean a8) { return false; }
    public boolean API_SetAccount(String a0, String a1, String a2, String a3, String a4, String a5, int a6, long a7) { return false; }
    public boolean API_SetAudioDevice(int a0, String a1) { return false; }
    public boolean API_SetAudioDevice(int a0, String a1, int a2) { return false; }
    public boolean API_SetBlacklist(String a0) { return false; }
    public boolean API_SetContact(String a0, String a1) { return false; }
    public boolean API_SetContactName(String a0, String a1) { return false; }
    public boolean API_SetContactPhone(String a0, String a1) { return false; }
    public boolean API_SetContactSIP(String a0, String a1) { return false; }
    public boolean API_SetContactSpeedDial(String a0, String a1) { return false; }
    public boolean API_SetContactStatus(String a0, String a1) { return false; }
    public boolean API_SetContacts(String a0) { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2) { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_SetCredentials() { return false; }
    public boolean API_SetCredentialsMD5(String a0, String a1, String a2, String a3) { return false; }
    public boolean API_SetLine(int a0) { return false; }
    public boolean API_SetLineEx(String a0) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, String a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, int a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, long a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, boolean a2, int a3) { return false; }
    public boolean API_SetMainAccount(String a0) { return false; }
    public boolean API_SetNotificationListener(SIPNotificationListener a0) { return false; }
    public boolean API_SetParameter(String a0, String a1) { return false; }
    public boolean API_SetParameter(String a0, int a1) { return false; }
    public boolean API_SetParameter(String a0, long a1) { return false; }
    public boolean API_SetParameter(String a0, boolean a1) { return false; }
    public boolean API_SetParameters(String a0) { return false; }
    public boolean API_SetPresenceStatus(String a0) { return false; }
    public boolean API_SetPushNotifications(int a0, String a1, String a2, String a3, int a4) { return false; }
    public boolean API_SetSDPField(int a0, String a1, int a2) { return false; }
    public boolean API_SetSIPHeader(int a0, String a1) { return false; }
    public boolean API_SetSSID(String a0) { return false; }
    public boolean API_SetSSLContext(SSLContext a0) { return false; }
    public boolean API_SetSpeakerMode(boolean a0) { return false; }
    public boolean API_SetUUI(int a0, String a1, int a2) { return false; }
    public boolean API_SetVolume(int a0, int a1) { return false; }
    public boolean API_SetVolume(int a0, int a1, int a2) { return false; }
    public boolean API_SetVolumeIn(int a0) { return false; }
    public boolean API_SetVolumeOut(int a0) { return false; }
    public boolean API_SetWhitelist(String a0) { return false; }
    public int API_ShouldReset() { return 0; }
    public boolean API_ShouldResetBeforeCall() { return false; }
    public void API_Start() {}
    public boolean API_StartRing(int a0) { return false; }
    public boolean API_StartStack() { return false; }
    public boolean API_StopRing(int a0) { return false; }
    public boolean API_StopVideo(int a0, int a1) { return false; }
    public boolean API_StreamSoundBuff(int a0, int a1, byte[] a2, int a3) { return false; }
    public boolean API_StreamSoundStream(int a0, int a1, InputStream a2) { return false; }
    public boolean API_Test() { return false; }
    public String API_TestEcho(String a0) { return null; }
    public boolean API_Transfer(int a0, String a1) { return false; }
    public boolean API_Unregister(String a0, String a1, int a2, int a3, int a4) { return false; }
    public boolean API_Unsubscribe() { return false; }
    public String API_VAD() { return null; }
    public String API_VAD(int a0) { return null; }
    public void API_VideoAccept(int a0, int a1, boolean a2) {}
    public boolean API_VideoDisplayAccept() { return false; }
    public String API_VideoGetCodec() { return null; }
    public String API_VideoGetCointainer() { return null; }
    public int API_VideoGetPayload() { return 0; }
    public boolean API_VoiceRecord(int a0, int a1, String a2) { return false; }
    public boolean API_VoiceRecord(int a0, int a1, String a2, int a3) { return false; }
    public boolean API_VoiceRecord(int a0, int a1) { return false; }
    public boolean API_VoiceRecord(int a0) { return false; }
    public boolean API_VoiceRecord(String a0) { return false; }
    public boolean API_VoiceRecord() { return false; }
    public boolean API_WaitFor(int a0) { return false; }
    public boolean API_WaitFor() { return false; }
    public int CallIDToLine(String a0) { return 0; }
    public String LineToCallID(int a0) { return null; }
    public void PlayRingToneInner(boolean a0, int a1, boolean a2) {}
    public void SaveAllSettings() {}
    public void closeWindow(String a0, int a1) {}
    public int getIdentityMode(SipAccount a0) { return 0; }
    public boolean isAccountAllowed(SipAccount a0) { return false; }
}
