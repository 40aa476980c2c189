package kr.ne.pridania.MainMenuUI.VideoConference.PeerConnection;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Callbacks from the peer connection layer. The what argument identifies the remote peer, and
 * isScreen separates the screen-share connection from the camera connection.
 */
public interface PeerConnectionEvents {

  /**
   * 로컬 네고시에이션 생성 후 호출됩니다. (local peer 데이터 생성 )
   * @param sessionDescription 로컬 셋업에 해당하는 sdp 정보
   * @param isOffer true 이면 offer 요청 , false면 answer 응답
   */
  void onLocalDescription(final SessionDescription sessionDescription, String what, boolean isScreen, boolean isOffer);

  /**
   * 새로운 icecandidate 가 생성되었을때 호출 된다. 이 호출은 이제까지 생성된 candidate가 아니라 새로 생성된 하나의 candidate 이다
   * 주어진 candidate는 상대방 pc 에 addIceCandidate 로 넘겨 줘야 된다.
   * @param iceCandidate 새로 생성된 icecandidate
   * @param what Who의 Android ID
   */
  void onIceCandidate(final IceCandidate iceCandidate, String what, boolean isScreen);

  /**
   * ice 연결 상태 이벤트 detected 되었을때 호출된다. (연결 완료 이벤트)
   */
  void onIceConnected(String what);

  /**
   * ice 연결 해지 이벤트 (연결이 끊어졌음)
   */
  void onIceDisconnected(String what);

  /**
   * These are the screen-share counterparts of onIceConnected and onIceDisconnected, reported
   * separately so that the camera connection's state is not affected.
   */
  void onScreenShareIceConnected(String what);
    void onScreenShareIceDisconnected(String what);
  /**
   * peer connection 에러 발생시 호출됨.
   */
  void onPeerConnectionError(final String description);

  //camera 변경(front <-> back)이 완료되었을때 호출된다.
  void onCameraSwitchDone(boolean isFrontCamera);

}
