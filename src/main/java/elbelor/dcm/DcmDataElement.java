/*
 * Holds one DICOM data element (tag name, group and element as four-digit hex text, VR, value
 * length and value) in JavaFX string and integer properties, plus a copy of the value cut to 100
 * characters. Setters ignore null or empty input, so constructor defaults such as "0000" stay in
 * place. The string group and element setters pass digit-only input through the int setters. The
 * equality checks and GetBinary read the stored text back as hex numbers or as comma-separated
 * bytes.
 */
package elbelor.dcm;

import java.util.StringTokenizer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmDataElement 
{
	private final StringProperty tagName = new SimpleStringProperty("") ;
	private final StringProperty group = new SimpleStringProperty("0000") ;
	private final StringProperty element = new SimpleStringProperty("0000") ;
	private final StringProperty vr   = new SimpleStringProperty("") ;
	private final SimpleIntegerProperty vl = new SimpleIntegerProperty(0) ;
	/**
	 * Kept in step with value by setValue; only differs when the value is longer than
	 * STRING_ELLIPSIS.
	 */
	private final StringProperty valueEllipsis = new SimpleStringProperty("") ; // for Ellipsis
	private final StringProperty value = new SimpleStringProperty("") ;

	private final int STRING_ELLIPSIS = 100 ;
	private final String strEllipsis = " ..." ; // for Ellipsis
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	public DcmDataElement() 
	{
	} 
	
	
	/**
	 * Null arguments are skipped, so the matching field keeps its default.
	 */
	public DcmDataElement(String tagName, String group, String element, String vr, int vl, String value) 	
	{
		// tag name
		if (tagName != null)
			this.setTagName(tagName) ;
		
		// group
		if (group != null)
			this.setGroup(group) ;
		
		// element
		if (element != null)
			this.setElement(element) ;
		
		// vr
		if (vr != null)
			this.setVr(vr) ;
		
		// vl
		this.setVl(vl) ;
		
		// value
		if (value != null)
		this.setValue(value) ;

	}
	
	public DcmDataElement(String tagName, int group, int element, String vr, int vl, String value) 	
	{
		// tag name
		if (tagName != null)
			this.setTagName(tagName) ;
		
		// group
		this.setGroup(group);
		
		// element
		this.setElement(element) ;
		
		// vr
		if (vr != null)
			this.setVr(vr) ;
		
		// vl
		this.setVl(vl) ;
		
		// value
		if (value != null)
		this.setValue(value) ;

	}
	
	public String getTagName() 
	{
		return tagName.get();
	}
	
	public void setTagName(String str) 
	{
		if (str != null && !str.isEmpty())
				
		{
			// A blank name, or one equal to "PrivateCreatorID" ignoring case, is shown as "[
			// Private Tag ]".
			if (str.isBlank() || !(str.compareToIgnoreCase("PrivateCreatorID") != 0))
				this.tagName.set("[ Private Tag ]");
			else
				this.tagName.set(str);
		}
	}
	
	
	public String getGroup() 
	{
	    return this.group.get();
	}
	
	public void setGroup(String str) 
	{
		if (str != null && !str.isEmpty())
		{
			try
			{
				// Digit-only text is read as decimal and then stored as hex, so "32" becomes
				// "0020". Text that fails to parse, such as "7FE0", is stored unchanged.
				this.setGroup(Integer.parseInt(str));
			}
			catch (Exception e)
			{
				this.group.set(str);
			}
		}
	}
	
	public void setGroup(int value) 
	{
		// Uppercase hex padded to four digits, e.g. 16 gives "0010".
		this.group.set(String.format("%04X", value));
	}
	
	public  String getElement() 
	{
	    return this.element.get();
	}
	
	public void setElement(String str) 
	{
		if (str != null && !str.isEmpty())
		{
			try
			{
				this.setElement(Integer.parseInt(str));
			}
			catch (Exception e)
			{
				this.element.set(str);
			}
		}
	}
	
	public void setElement(int value) 
	{
		this.element.set(String.format("%04X", value));
	}
	
	public  String getVr() 
	{
	    return this.vr.get();
	}
	
	public void setVr(String str) 
	{
		if (str != null && !str.isEmpty())
			this.vr.set(str);
	}
	
	public  int getVl() 
	{
		return this.vl.get();
	}
	
	public void setVl(int value) 
	{
		this.vl.set(value);
	}
	
	public  String getValue() 
	{
		return value.get();
	}
	
	public void setValue(String str) 
	{
		if (str != null && !str.isEmpty())
		{
			this.value.set(str);
			// For a 150-character value, valueEllipsis holds the first 100 characters plus " ...",
			// 104 in all.
			if (str.length() > STRING_ELLIPSIS)
				this.valueEllipsis.set(str.substring(0, STRING_ELLIPSIS) + strEllipsis);
			else
				this.valueEllipsis.set(str);
		}

	}
	
	public  String getValueEllipsis() 
	{
		return valueEllipsis.get();
	}
	
	public void setValueEllipsis(String str) 
	{
		if (str != null && !str.isEmpty())
			valueEllipsis.set(str);
	}
	
	/*
	 * 다른 그룹과 현재 멤버 변수에 값과 같은지 비교함.
	 */
	public Boolean equalGroup(String gr)
	{
		if (gr != null && !gr.isEmpty())
		{
			// Both sides are compared as hex numbers, so "10" matches a stored "0010". A stored
			// group that is not hex makes parseInt throw.
			int grNum = Integer.parseInt(gr, 16); // 16 진수로 받는다. 
			int elmNum = Integer.parseInt(getGroup(), 16);
			
			if (grNum == elmNum)
				return true;
			else
				return false;
		}
		
		return false;
	}	
	
	/*
	 * 다른 엘리먼트와 현재 멤버 변수에 값과 같은지 비교함.
	 */
	public Boolean equalElement(String elm)
	{
		if (elm != null && !elm.isEmpty())
		{
			int elmNum = Integer.parseInt(elm, 16); // 16 진수로 받는다. 
			int elmNum2 = Integer.parseInt(getElement(), 16);
			
			return elmNum == elmNum2;
		}
		
		return false;
	}
			
	/*
	 * value에 문자열로 받은 ',' 으로 구분된 숫자 데이터를 byte 타입의 데이터로 보내주기 위함. 
	 * VR이 "OB"인 경우만 처리한다.
	 */
	public byte[] GetBinary()
	{
		// This is case-insensitive, so "ob" also passes.
		if (this.getVr().compareToIgnoreCase("OB") != 0) // OB가 아니면 null 반환
			return null;
		
		// value문자열이 숫자 데이터인지 체크한다. 
		String tmpValue = this.getValue();
		if (tmpValue == null || tmpValue.isEmpty() || tmpValue.startsWith("[")) // 처음 시작이 대괄호로 판단할 경우 문제가 있을 수 있음.
		{
			log.debug("[DICOM] GetBinary: 숫자 데이터가 아님: {}", tmpValue);
			return null;
		}
		
		int size = this.getVl();
		// The array length comes from vl and not from the token count. Missing tokens leave zero
		// bytes, and tokens beyond vl are ignored.
		byte[] data = new byte[size];
		
		int cur = 0;
		StringTokenizer st = new StringTokenizer(tmpValue,",");
		while(st.hasMoreTokens() && cur < size)
		{
			// Each token is parsed as decimal and narrowed to a byte, so 200 becomes -56. A
			// non-numeric token throws NumberFormatException.
			byte value = (byte)Integer.parseInt(st.nextToken().trim());
			data[cur++] = value;
		}
		
		return data;
	}
	
	
	@Override 
	public String toString()
	{
		// The output has the form "0010 0010 PN(8) PatientName : DOE".
		return group.get() + " "  + element.get() + " " + vr.get() + "(" + vl.get() + ") " + tagName.get() + " : " + value.get();
	}
}
