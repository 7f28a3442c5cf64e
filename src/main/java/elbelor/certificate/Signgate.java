/*
 * Binds a Windows native signing library through JNA with stdcall and W32 options, declaring its
 * init, policy, certificate, signature, TSA, error and symmetric-cipher entry points. Static
 * helpers convert between Java strings or char arrays and native memory. The static
 * LoadUserKeyCert finds a certificate folder under AppData\LocalLow\NPKI, reads four key and
 * certificate files as Base64, and passes them with the password to the native LoadUserKeyCert.
 * Every failure on that path is logged and yields "". EWSDataItem is the three-pointer record that
 * SavePolicyFile and SaveTSAFile take as arrays. Calling any static method here initializes the
 * interface, which runs the INSTANCE library load.
 */
package elbelor.certificate;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

import elbelor.util.system.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signgate(secukitEWS64) JNA 인터페이스.
 */
public interface Signgate extends StdCallLibrary {
	/**
	 * Interface fields are implicitly public static final, so this logger is shared by every
	 * helper and by EWSDataItem.
	 */
	final static Logger log = LoggerFactory.getLogger(Signgate.class);

	/**
     * JNA Native.load를 사용하여 secukitEWS64 라이브러리 로딩
     * 라이브러리를 찾지 못하면 로딩 시 예외가 발생함
     */
	Signgate INSTANCE = Native.load("secukitEWS64", Signgate.class, W32APIOptions.DEFAULT_OPTIONS);
	
    public static Pointer hex2Pointer(char[] hexdata) {
    	if(hexdata == null) return null;

    	Pointer pt = new Memory(hexdata.length);
    	for(int n = 0; n < hexdata.length; n++) {
    		// Only the low 8 bits of each char survive the byte cast, so 0x1FF is written as 0xFF.
    		int oneValue = hexdata[n];
    		pt.setByte(n, (byte)oneValue);
    	}
    	return pt;
    }

    public static char[] pointer2Hex(Pointer pt, int size) {
    	if(pt == null || size <= 0) return null;

    	// Java bytes are signed, so 0xFF becomes int -1 and then char 0xFFFF; printHex and isSame
    	// mask with 0xFF to undo this sign extension.
    	byte[] data = pt.getByteArray(0, size);
    	char[] result = new char[size];
    	for(int n = 0; n < size; n++) {
    		int oneValue = data[n];
    		result[n] = (char)oneValue;
    	}

    	return result;
    }

	public static String printHex(char[] hexdata) {
		StringBuilder sb = new StringBuilder();
		if(hexdata == null) return "(null)";
		if(hexdata.length == 0) return "(empty)";

		for (char hex : hexdata) {
            // Masking prints one byte per char. For example {0x01, 0xFFFF} gives "01 ff (2
            // bytes)".
            sb.append(String.format("%02x ", hex & 0xFF)); // 바이트를 16진수로 변환
        }
        sb.append(String.format("(%d bytes)", hexdata.length));

        return sb.toString();
	}
	
    /**
     * C 문자열(const char*) 포인터를 String으로 리턴 (null이면 빈 문자열)
     */
	public static String pointer2String(Pointer pt) {
		// getString reads up to the first NUL byte, so the native string must be NUL-terminated.
		if(pt != null && pt.getString(0) != null) {
			return pt.getString(0);
		}
		
		return "";
	}
	
    /**
     * C 문자열(const char*)과 동일한 바이트 배열의 포인터를 리턴
     */
	public static Pointer string2Pointer(String str) {
		// The extra byte holds the NUL terminator that setString writes after the encoded text.
		Pointer pt = new Memory(str.getBytes().length +1);
		pt.setString(0, str);
		return pt;
	}

    public static Pointer string2Pointer(String str, int size) {
        Pointer pt = new Memory(size);
        pt.setString(0, str);
        return pt;
    }

    /**
     * Only the low 8 bits of each char are compared, so 0x0141 and 0x41 count as equal; two null
     * arrays return false, not true.
     */
    public static boolean isSame(char[] data1, char[] data2) {
		if(data1 == null || data2 == null) {
			return false;
		}

		// Arrays of different lengths never count as the same.
		if(data1.length != data2.length) {
			return false;
		}
		int nLength = Math.min(data1.length, data2.length);
		for(int n = 0; n < nLength; n++) {
			if((data1[n] & 0xFF) != (data2[n] & 0xFF)){
				log.debug("{} vs {} ({} th)", data1[n], data2[n], n);
				return false;
			}
		}
		return true;
	}
	
	private static String encodeFileToBase64Binary(String fileName)
	{
		try {
		    File file = new File(fileName);
		    // The whole file is read into memory before encoding.
		    byte[] fileContent = Files.readAllBytes(file.toPath());
		    return Base64.getEncoder().encodeToString(fileContent);
		} catch (Exception e) {
			// Unreadable files produce "" instead of an exception, so callers must check for an
			// empty result.
			log.error("could not read file : {}", fileName, e);
		}
	     return "";
	}

	
	/**
	 * 특정 키스토어의 서명 폴더를 얻어옴
	 * @param cert_dn : 폴더 prefix로 검색할 키 접두어
	 * @return		String : 실제 디렉토리를 찾을 경우 fullpath, not found : "", error : ""
	 */
	private static String findCertificatePath(String cert_dn) {
		try {
            String pathAppdata = System.getenv("APPDATA");
            // APPDATA usually ends in a subfolder such as ...\AppData\Roaming; taking its parent
            // gives ...\AppData, so LocalLow sits beside it. An unset APPDATA throws here and
            // falls through to the catch, which returns "".
            if(!pathAppdata.endsWith("AppData"))
                pathAppdata = Paths.get(System.getenv("APPDATA")).getParent().toAbsolutePath().toString();

            Path datapath = Paths.get(pathAppdata, "LocalLow", "NPKI");
            if(!datapath.toFile().exists()) {
                log.error("findCertificatePath failed. path ({}) is not exist.", datapath.toAbsolutePath());
                // A missing root folder returns the same "" as no match, so callers cannot tell
                // the two apart.
                return "";
            }
            
            // 디렉토리만 조회
            List<String> dirs = SysUtil.listDirs(datapath.toAbsolutePath().toString());
            // The first directory whose path contains cert_dn, ignoring case, wins, in whatever
            // order SysUtil.listDirs returns them. A short prefix can therefore match an
            // unintended folder.
            for(String dirpath : dirs) {
            	if(dirpath.toLowerCase().contains(cert_dn.toLowerCase()))
            		return dirpath;
            }
            
            return "";
		} catch (Exception e) {
			log.error("findCertificatePath failed. ", e);
		}
		return "";
	}

	/**
	 * Personal 인증서에서 인증서 폴더를 얻어와 로딩함
	 * @param cert_dn : 폴더 prefix로 검색할 키 접두어
	 * @return		String : certId. error : ""
	 */
	public static String LoadUserKeyCert(String cert_dn, String cert_pw) {
		// This static overload takes Strings; JNA proxies only the abstract LoadUserKeyCert
		// further down, which takes five Pointers.
		String strCertDirPath = findCertificatePath(cert_dn);
        if(strCertDirPath == null || strCertDirPath.isBlank()) {
            log.error("LoadUserKeyCert failed. The path where the certificate was installed could not be found.");
            return "";
        }
		
		try {
			// A missing file becomes "" through encodeFileToBase64Binary, and that empty string is
			// still passed to the native call.
			String signKey = encodeFileToBase64Binary(Paths.get(strCertDirPath, "signPri.key").toAbsolutePath().toString());
			String signCert = encodeFileToBase64Binary(Paths.get(strCertDirPath, "signCert.der").toAbsolutePath().toString());
			String kmSignKey = encodeFileToBase64Binary(Paths.get(strCertDirPath, "kmPri.key").toAbsolutePath().toString());
			String kmSignCert = encodeFileToBase64Binary(Paths.get(strCertDirPath, "kmCert.der").toAbsolutePath().toString());
			// The native signature puts the certificate before the key in each pair, which is the
			// reverse of the order in which the files are read above.
			Pointer result = Signgate.INSTANCE.LoadUserKeyCert(string2Pointer(signCert), string2Pointer(signKey), string2Pointer(kmSignCert), string2Pointer(kmSignKey), string2Pointer(cert_pw));
			// A null native result is turned into "" by pointer2String.
			return pointer2String(result);
		} catch (Exception e) {
			log.error("LoadUserKeyCert failed.", e);
		}
		
		return "";
	}

	///////////////////////////
	// init
	///////////////////////////
	public int Initialize();
	public void Destroy();
	  
	public Pointer SetPolicyPath(Pointer path, Pointer name);
	public Pointer SetPolicyDefaultPath(int itemtype, Pointer path);
	/**
	 * The items array is marshalled as consecutive EWSDataItem records.
	 */
	public int SavePolicyFile(EWSDataItem[] items, int count, int[] itemsCount);
	public int LoadPolicyFile();

	///////////////////////////
	// Cert 
	///////////////////////////
	public boolean IsLoadedCertID(byte[] certID);
	public Pointer GetLoadedCertID();
	public Pointer LoadUserKeyCertDlg();
	public Pointer LoadUserKeyCert(Pointer signCert, Pointer signKey, Pointer kmSignCert, Pointer kmSignKey, Pointer password);
	public void UnloadUserKeyCert();

	/**
	* DER 인코딩한 사용자 서명용 인증서 정보를 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertUserSign();
	/**
	* DER 인코딩한 사용자 KM용 인증서 정보를 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertUserKM() ;
	/**
	* 인증서 내부의 DN을 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertSubjectDN();
	/**
	* 인증서 암호화를 위해 저장한 사용자 R number를 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertUserKeyRNumber();
	/**
	* 인증서 일련번호를 문자열로 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertSerialNumber();
	/**
	* 인증서 유효기간(시작)을 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertValidateFrom();
	/**
	* 인증서 유효기간(종료)을 리턴합니다.
	*
	* @param void
	* @return Pointer
	*/
	public Pointer GetCertValidateTo() ;

	public int ValidateCertificate() ;
	public Pointer GetCertInfomation(Pointer filed);

	public int SetAllowedCert(Pointer id);
	public boolean IsAllowedCert();

	///////////////////////////
	// signature
	///////////////////////////
	/**
	* 단방향 해시 알고리즘으로 서명값을 생성합니다
	*
	* @param Pointer
	* @return Pointer
	*/
	public Pointer GenerateDigitalSignature(Pointer data, Pointer options);
	public int VerifyDigitalSignature(Pointer data, Pointer rsaSignData, Pointer options);
	public int VerifyDigitalSignatureEx(Pointer data, Pointer rsaSignData, Pointer options, Pointer digest);
	public Pointer GenerateDigitalSignatureFile(Pointer inpath, Pointer outpath, Pointer options, Pointer content);
	public int VerifyDigitalSignatureFile(Pointer inpath, Pointer rsasignpath, Pointer options);

	public Pointer GeneratePKCS7Signature(Pointer source);
	public int VerifyPKCS7Signature(Pointer rsaSignData);

	///////////////////////////
	// TSA 
	///////////////////////////
	public Pointer SetTSAPath(Pointer path, Pointer name);
	public Pointer SetTSADefaultPath(int itemtype, Pointer path);
	public int SaveTSAFile(EWSDataItem[] items, int count, int[] itemsCount);
	public int LoadTSAFile();
	public Pointer GenerateTSA(Pointer data);

	public void MEMFree(Pointer value);
	public int GetLastErrorCode();
	public Pointer GetLastErrorMsg();

	
	
	/**
	 * The PointerByReference and IntByReference arguments are out-parameters that the native side
	 * writes the result pointer and length into.
	 */
	public int SymmetricEncrypt(byte[] tpKey, Pointer plainData, int plainLen, Pointer algo, int algoLen, Pointer cipherData, int cipherBuf, PointerByReference pCipherData, IntByReference pCipherLen);
	public int SymmetricDecrypt(byte[] tpKey, Pointer cipherData, int cipherLen, Pointer algo, int algoLen, Pointer plainData, int plainBuf, PointerByReference pPlainData, IntByReference pPlainLen);

	
	/**
	 * The field order in getFieldOrder fixes the native layout: Section, Key, then Value, each one
	 * pointer wide.
	 */
	class EWSDataItem extends Structure {
		/*
		 * 필드 사이에 패딩을 두지 않도록 정렬 방식을 ALIGN_NONE으로 지정
		 */
	    public Pointer Section = null;
	    public Pointer Key = null;
	    public Pointer Value = null;
	    
	    /**
	     * Alignment changes only when a caller invokes this method; the class declares no
	     * constructor that calls it.
	     */
	    public void setAlign() {
	    	setAlignType(ALIGN_NONE);
	    }
	    
		@Override
		protected List<String> getFieldOrder() {
		    return Arrays.asList(new String[]{"Section","Key","Value"
		    });
		}
		
		public String getSection()
		{
			return pointer2String(Section);
		}
		
		/**
		 * Each setter allocates new native memory, and the field's reference keeps it alive for as
		 * long as the structure holds it. The new pointer reaches native memory only when the
		 * structure is written.
		 */
		public void setSection(String section)
		{
			Section = string2Pointer(section);
		}
		public String getKey()
		{
			return pointer2String(Key);
		}
		public void setKey(String key)
		{
			Key = string2Pointer(key);
		}
		public String getValue()
		{
			return pointer2String(Value);
		}
		
		public void setValue(String value)
		{
			Value = string2Pointer(value);
		}
		
		@Override
		public String toString() {
			 // The getters turn null pointers into "", so unset fields print as "Section=" and so
			 // on, with no null.
			 StringJoiner sj = new StringJoiner(",");
			 sj.add("Section="+getSection());
			 sj.add("Key="+getKey());
			 sj.add("Value="+getValue());			 
		    return sj.toString();
		}
	}
}
