package elbelor.util.security;

import java.util.AbstractMap;

import elbelor.ctr.PopConfigUserController;

/**
 * 입력값 검증
 */
public class ValidationUtil {

  /**
   * 비밀번호 정책(common/passwordRegex) 검사. 사용자 관리 화면과 같은 규칙.
   *
   * @return key: 통과 여부, value: 미충족 규칙 설명
   */
  public static AbstractMap.SimpleEntry<Boolean, String> validatePassword(String pw) {
    return PopConfigUserController.checkPasswordRegex(pw);
  }
}
