package galtatra.etp.rkl.kis.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

import visa.openplatform.OPSystem;

public class KeyInjectionApplet extends Applet {

	// FCI
	final static byte FCI_TEMPLATE = (byte) 0x6F;
	final static byte AID_Tag = (byte) 0x84; 
	final static byte Proprietary_Data_Template = (byte) 0xA5; 

	// Преобразование битов в байты
	private static final byte BITS_IN_BYTE = 8;
	
	// Размер CPLC в байтах
	private static final short CPLC_LENGTH = 4;

    // Размер двойного 3DES ключа в битах
    private static final short DES2_SIZE_IN_BITS = 128;

    // Размер двойного 3DES ключа в байтах
    private static final short DES2_LENGTH = (short) (DES2_SIZE_IN_BITS / BITS_IN_BYTE);

    // Размер RSA ключа в битах
    private static final short RSA_SIZE_IN_BITS = 2048;

    // Размер RSA ключа в байтах
    private static final short RSA_LENGTH = (short) (RSA_SIZE_IN_BITS / BITS_IN_BYTE);
	
    // SCP Вспомогательный класс для работы с сообщениями и криптографией
	private SecureChannel AppSecureChannel;

	// Группа пинов для инициализации накопителя
	private PinGroup PinsForInitializing;

	// Группа пинов для генерации ключей в POS
	private PinGroup PinsForGenerating;

    // Текущий пин (только для чтения но НЕ для хранения)
    private byte[] pin;
    
    // Текущий PAN (только для чтения, но НЕ для хранения)
    private byte[] PAN;
    
    // Ключ для вычисления MAC запроса на сертификат
    private DESKey DesMacKey;
    
    // Алгоритм для вычисления MAC запроса на сертификат
    private Signature DesMac;

    // Ключ сессии для шифрации приватной экспоненты ключа POS
    private DESKey SessionDesKey; 
        
    // Буфер для накопления зашифрованного ключа сессии
    private byte[] SessionDesKeyBuffer;
    
    private short [] SessionDesKeyBufferCurrentOffset;

    // Алгоритм DES ECB для шифрации приватной экспоненты ключа POS
    private Cipher DesCipherECB; 
    
    // Алгоритм для работы с RSA, PKCS
    private Cipher RsaCipherPkcs; 

    // Ключевая пара POS
    private KeyPair PosRsaPair;
    
    // Сессионная ключевая пара для передачи ключа сессии
    private KeyPair SessionRsaPair;

    // Буфер для компонентов RSA ключей
    private byte[] rsaKeyBuffer;

    // Рабочий буфер
    private byte[] workingBuffer;

    // [0] - длина зашифрованной экспоненты, [1] - длина данных запроса на сертификат
    private short[] workingBufferLength;

    // Хранение состояния приложения
    ProtectedEEPROM EEPROM;

    protected KeyInjectionApplet(byte[] buffer, short bOffset, byte bLength) {
    	
    	EEPROM = new ProtectedEEPROM();

    	PinsForInitializing = new PinGroup();
    	PinsForGenerating = new PinGroup();
    	
    	pin = new byte[7];
    	PAN = new byte[6];
    	
    	DesMacKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, DES2_SIZE_IN_BITS, false);
    	
    	DesMac = Signature.getInstance(Signature.ALG_DES_MAC8_NOPAD, false);
    	
    	SessionDesKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, DES2_SIZE_IN_BITS, false);
    	SessionDesKeyBuffer = JCSystem.makeTransientByteArray((short) 512, JCSystem.CLEAR_ON_DESELECT);
    	SessionDesKeyBufferCurrentOffset = JCSystem.makeTransientShortArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
    	
    	DesCipherECB = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
    	
    	RsaCipherPkcs = Cipher.getInstance(Cipher.ALG_RSA_PKCS1, false);
    	
    	PosRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);
    	
    	SessionRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);
    	
    	rsaKeyBuffer = JCSystem.makeTransientByteArray((short) 512, JCSystem.CLEAR_ON_DESELECT);

    	workingBuffer = JCSystem.makeTransientByteArray((short) 1024, JCSystem.CLEAR_ON_DESELECT);
    	workingBufferLength = JCSystem.makeTransientShortArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
    	
    	register(buffer, (short) (bOffset + 1), buffer[bOffset]);
    }
    
    public static void install(byte bArray[], short bOffset, byte bLength) 
    {
       new KeyInjectionApplet (bArray, bOffset, bLength);
    }
    
    public void process(APDU apdu) {
    	
    	byte state = EEPROM.GetByte((short) 0);
    	if ((byte) (state & 0x0F) < 0 ) {
    		ISOException.throwIt((short) 0x6500);
    	}
    	
	    byte [] buffer = apdu.getBuffer();
	    byte CLA = (byte) (buffer[ISO7816.OFFSET_CLA] & (~0x04)); 
	    byte INS = buffer[ISO7816.OFFSET_INS]; 
	    
	    if (CLA == 0) {
	    	switch(INS) {
	    		case (byte) 0xA4: // SELECT
	    			{
	    				// Проверка предпусловий:
	    				// 1. приложение не заблокировано
	    				if ((state & ~0x7F) != 0) {
	    					ISOException.throwIt((short) 0x6283);
	    				}
    					processSelect(apdu);
	    			}
	    			break;
	    		default:
	    	    	ISOException.throwIt((short) 0x6D00);
	    			break;
	    	}  
	    	return;
	    }
	    
	    if (CLA == (byte) 0x80) {
	    	switch(INS) {
	    		case (byte) 0xF2: // GET STATUS
    				apduGetStatus(apdu);
    				break;
	    		case (byte) 0xF0: // SET STATUS
	    			{
	    				// Проверка предпусловий:
	    				// 1. приложение не заблокировано
	    				if ((state & ~0x7F) != 0) {
			    			ISOException.throwIt((short) 0x6283);
	    				}
    					apduSetStatus(apdu);
	    			}
					break;
	    		case (byte) 0x20: // VERIFY PIN
	    			{
	    				// Проверка предпусловий:
	    				// 1. initialized selection
		    			CheckAppState(state, (byte) 0x01);
		    			
		    			// 2. security interface
		    			CheckMediaInterface();
	    				
	    				apduVerifyPin(apdu);
	    			}
					break;
	    		case (byte) 0xDA: // PUT DATA
	    			{
	    				// Проверка предпусловий:
	    				// 1. приложение не заблокировано
	    				if ((state & ~0x7F) != 0) {
			    			ISOException.throwIt((short) 0x6283);
	    				}
	    				apduPutData(apdu);
	    			}
					break;
	    		case (byte) 0xE2: // STORE DATA
	    			{
	    				// Проверка предпусловий:
	    				// 1. приложение не заблокировано
	    				if ((state & ~0x7F) != 0) {
			    			ISOException.throwIt((short) 0x6283);
	    				}	    				
	    				apduStoreData(apdu);
	    			}
					break;
	    		case (byte) 0xAA: // GENERATE RSA KEY
    				CheckAppState(state, (byte) 0x02);
	    			apduGenerateRsaKey(apdu);
    				break;
	    		case (byte) 0xAC: // GET RSA KEY
	    			{
	    				// Проверка предпусловий:
	    				// 1. initialized selection
		    			CheckAppState(state, (byte) 0x02);
		    			apduGetRsaKey(apdu);
	    			}
	    			break;
	    		case (byte) 0xAE: // GENERATE CERT REQUEST
	    			{
	    				// Проверка предпусловий:
	    				// 1. initialized selection
		    			CheckAppState(state, (byte) 0x02);
		    			apduGenerateCertRequest(apdu);
	    			}
	    			break;
	    		case (byte) 0x50: // INITIALIZE UPDATE
	    			{
	    				apduInitializeUpdate(apdu);
	    			}
	    			break;
	    		case (byte) 0x82: // EXTERNAL AUTHENTICATE
	    			{
	    				apduExternalAuthenticate(apdu);
	    			}
	    			break;

    	    	default:
	            	ISOException.throwIt((short) 0x6D00);
					break;
			}
	    	
	    	return;
	    }
	    
    	ISOException.throwIt((short) 0x6E00);
    }

    public boolean select() {
    	byte state = EEPROM.GetByte((short) 0);
    	
    	if ((state & 0x00) != 0) {
    		if (AppSecureChannel != null) {
    			AppSecureChannel.resetSecurity();
    			AppSecureChannel = null;
    		}
    	}
    	return true;
    }

    public void deselect() {
    	byte state = EEPROM.GetByte((short) 0);
    	
    	if ((state & 0x00) != 0) {
    		if (AppSecureChannel != null) {
    			AppSecureChannel.resetSecurity();
    			AppSecureChannel = null;
    		}
    	}    		
    }
    
    private final short unwrapIncomingData(APDU apdu) {
        // Получить из SCP уровень безопасности приложения
        short scpOptions = AppSecureChannel.getSecurityLevel();

        // Подготовка для хранения данных
        byte[] buffer = apdu.getBuffer();
        short incomingDataLength = 0;

        if ((scpOptions & 0x03) != 0) {
            // Требуемым образом декодируем сообщение
        	if (buffer[ISO7816.OFFSET_LC] == 0) {
                ISOException.throwIt((short) 0x6700);
        	}

            incomingDataLength = apdu.setIncomingAndReceive();
        	incomingDataLength = (short) (AppSecureChannel.unwrap(buffer, (short) 0, (short) (incomingDataLength + ISO7816.OFFSET_CDATA)) - ISO7816.OFFSET_CDATA);
        } else {
            // Получаем все данные как есть
        	if (buffer[ISO7816.OFFSET_LC] != 0) {
	            incomingDataLength = apdu.setIncomingAndReceive();
        	} 
        }

        return incomingDataLength;
    }

    private final short wrapAndSendData(APDU apdu, short offset, short dataLength) {
        // Получить из SCP уровень безопасности приложения
        short scpOptions = AppSecureChannel.getSecurityLevel();

        // Подготовка для хранения данных
        byte[] buffer = apdu.getBuffer();
        short outgoingDataLength = dataLength;

        if ((scpOptions & 0x30) != 0) {
            // Требуемым образом кодируем сообщение
            outgoingDataLength = AppSecureChannel.wrap(buffer, offset, dataLength);
        }

        apdu.setOutgoingAndSend(offset, outgoingDataLength);

        return outgoingDataLength;
    }

    /**
     * Обрабатывает APDU выбора приложения (INS_SELECT == 0xA4).
     */
    void processSelect(APDU apdu) {
        // Проверка, является ли данная команда корректного режима работы
        if (!selectingApplet()) {
            ISOException.throwIt((short) 0x6A81);
        }
        
        // Установка стартового значения
        ClearVars();
        
    	// Получение SCP
        AppSecureChannel = GPSystem.getSecureChannel();
    	
        // Подготовка для хранения данных
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();

        // Формирование ответа
        int offset = ISO7816.OFFSET_CDATA;

        short dataLength = JCSystem.getAID().getBytes(buffer, (short) (offset + 4));

        buffer[offset] = FCI_TEMPLATE;
        buffer[(short) (offset + 1)] = (byte) (0x04 + dataLength); 
        buffer[(short) (offset + 2)] = AID_Tag;
        buffer[(short) (offset + 3)] = (byte) (dataLength); 
        buffer[(short) (offset + 4 + dataLength)] = Proprietary_Data_Template;
        buffer[(short) (offset + 4 + dataLength + 1)] = (byte) 0; // Пустой Proprietary Data Template

	    // Отправка ответного сообщения
	    apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (2 + 4 + dataLength));
    }

    /**
     * Обрабатывает Initialize Update команду (INS = 50).
     */
    void apduInitializeUpdate(APDU apdu) {
    	short responseLength = AppSecureChannel.processSecurity(apdu);
    	if (responseLength != 0) {
    		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, responseLength);
    	}
    }

    /**
     * Обрабатывает External Authenticate команду (INS = 82).
     */
    void apduExternalAuthenticate(APDU apdu) {
    	short responseLength = AppSecureChannel.processSecurity(apdu);
    	if (responseLength != 0) {
    		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, responseLength);
    	}    	
   }


    /**
     * Вернуть текущий статус/состояние апплета
     * 
     * Precondition		нет
     * Parameters		Нет
     * Output			статус в поле данных
     */
    void apduGetStatus(APDU apdu) {
        // Получение строки запроса
        byte[] buffer = apdu.getBuffer();
        
        if (buffer[ISO7816.OFFSET_CLA] == (byte) 0x84) {
        	unwrapIncomingData(apdu);
        }

        buffer[ISO7816.OFFSET_CDATA] = EEPROM.GetByte((short) 0);
        
	    // Отправка ответного сообщения
	    apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) 1);
    }
    /**
     * Произвести установку состояния.
     * 
     * Precondition		Status == "initialization state"
     * Parameters		P1 - 40
     * 					P2 - status flag to set
     * 						01 - Pins provided
     * 						03 - Data Entered
     * Output			нет
     */
    void apduSetStatus(APDU apdu) {
        // Получение строки запроса
        byte[] buffer = apdu.getBuffer();
        
        if (buffer[ISO7816.OFFSET_P1] != (byte) 0x40) {
	    	ISOException.throwIt((short) 0x6A86);
        }
        
        if (buffer[ISO7816.OFFSET_LC] != 0) {
	    	ISOException.throwIt((short) 0x6700);
        }
        
        // Выставление соответствующих флагов
        byte state = EEPROM.GetByte((short) 0);
        switch (buffer[ISO7816.OFFSET_P2]) {
        	case 0x01: 
        		{
		        	if (state != 0) {
				    	ISOException.throwIt((short) 0x6985);
		        	}
		        	
		        	if ((!PinsForInitializing.IsInitialized()) || (!PinsForGenerating.IsInitialized())) {
				    	ISOException.throwIt((short) 0x6985);
		        	}
		        	
        			unwrapIncomingData(apdu);
        			
        	        OPSystem.setCardContentState((byte) 0x0F);
        			
        			EEPROM.SetByte((short) 0, (byte) (state | 0x01));
        		}
	        	return;
        	case 0x03: 
	        	if (!PinsForGenerating.IsInitialized()) {
			    	ISOException.throwIt((short) 0x6985);
	        	}
	        	if (!DesMacKey.isInitialized()) {
			    	ISOException.throwIt((short) 0x6985);
	        	}
        		{
	        		unwrapIncomingData(apdu);
            	    OPSystem.setCardContentState((byte) 0x0F);
	        	    EEPROM.SetByte((short) 0, (byte) (state | 0x01 | 0x02));
        		}
        		return;
        	default:
        		ISOException.throwIt((short) 0x6B00);
        		return;
        }
    }

    /**
     * Проверить Пин.
     * 
     * Precondition		Status == "Application Selected"
     * Parameters		P1 - 00, P2 - группа пинов (01 - инициализация, 02 - генерация)
     * Output			нет
     */
    void apduVerifyPin(APDU apdu) {
        // Получение строки запроса
        byte[] buffer = apdu.getBuffer();
        
        // Проверка на корректность данных
        if (buffer[ISO7816.OFFSET_P1] != (byte) 0x00) {
	    	ISOException.throwIt((short) 0x6A86);
        } 

        if (buffer[ISO7816.OFFSET_LC] == 0) {
	    	ISOException.throwIt((short) 0x6700);
        }

        // Объявление переменных
        short bytesReceived = unwrapIncomingData(apdu);
    	if (bytesReceived == 0) {
	    	ISOException.throwIt((short) 0x6700);
    	}
       
        // Выставление соответствующих флагов
        byte verified = PinGroup.PIN_UNKNOWN;
        Util.arrayFillNonAtomic(pin, (short) 0, (short) pin.length, (byte) 0xFF);

        // Копируем пин до первого байта со старшим полубайтом 0xF
        short i = 0;
        while ((i < pin.length) && (i < bytesReceived)
        		&& (((buffer[(short) (ISO7816.OFFSET_CDATA + i)] >> 4) & 0x0F) != 0xF)) {
        	pin[i] = buffer[(short) (ISO7816.OFFSET_CDATA + i)];
       		i++;
		}

        switch (buffer[ISO7816.OFFSET_P2]) {
			case 1:
				verified = PinsForInitializing.VerifyPin(pin, (short) 0, i);
				break;
			case 2:
				CheckMediaInterface();
				verified = PinsForGenerating.VerifyPin(pin, (short) 0, i);
				break;
			default:
		    	ISOException.throwIt((short) 0x6B00);
		    	break;
        }
        
        switch (verified) {
        	case PinGroup.PIN_SUCCESS:
        		break;
        	case PinGroup.PIN_DUPLICATE:
        		ISOException.throwIt((short) 0x6A84);
        		break;
        	case PinGroup.PIN_FAILURE:
        		ISOException.throwIt((short) 0x6982);
        		break;
        	case PinGroup.PIN_BLOCKED:
        		{
        	        byte state = EEPROM.GetByte((short) 0);
            	    OPSystem.setCardContentState((byte) 0x7F);
	        	    EEPROM.SetByte((short) 0, (byte) (state | 0x80));
        		}
        		ISOException.throwIt((short) 0x6283);
        		break;
        	default:
		    	ISOException.throwIt((short) 0x6500);
		    	break;
        }
    }

    /**
     * Записать данные
     * 
     * Precondition		Status == "Application Selected"
     * Parameters		P1 - 01, P2 - 01/02 группа пинов, 10 - MAC ключ
     * Output			нет
     * Secure transport	Secure messaging
     */
    void apduPutData(APDU apdu) {
        // Получение строки запроса
        byte[] buffer = apdu.getBuffer();
        
        // Проверка на корректность данных
        if (buffer[ISO7816.OFFSET_P1] != (byte) 0x01) {
	    	ISOException.throwIt((short) 0x6A86);
        } 
        
        if (buffer[ISO7816.OFFSET_LC] == 0) {
	    	ISOException.throwIt((short) 0x6700);
        }
               
        // Объявление переменных
        byte state = EEPROM.GetByte((short) 0);
        
        // Выставление соответствующих флагов
        switch (buffer[ISO7816.OFFSET_P2]) {
        	case 1:
        	case 2:
        		{
		        	if ((state & 0x0F) != 0) { // приложение уже инициализировано
			    		ISOException.throwIt((short) 0x6500);
		        	}

        			unwrapIncomingData(apdu);
        			PutPin(apdu);
        		}
        		break;
        	case 16:
        		{
		        	if ((state & 0x02) != 0) { // мы уже подготовились к обновлению
			    		ISOException.throwIt((short) 0x6500);
		        	}
		        	
		        	// После инициализации требуется проверка пина инициализации
		        	if ( ((state & 0x01) != 0) && (!PinsForInitializing.IsVerificationCompleted()) ) {
		        		ISOException.throwIt((short) 0x6982);
		        	}
		        	
        			unwrapIncomingData(apdu);
        			PutMacKey(apdu);
        		}
        	    return;
        	default:
        		ISOException.throwIt((short) 0x6B00);
        		return;
        }
    }

    private void PutPin(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        short pinLength = buffer[ISO7816.OFFSET_LC];
        if (pinLength == 0) {
	    	ISOException.throwIt((short) 0x6700);
        }
        switch (buffer[ISO7816.OFFSET_P2]) {
        	case 1:
        		PinsForInitializing.AddPin(buffer, ISO7816.OFFSET_CDATA, pinLength);
        		break;
        	case 2:
        		PinsForGenerating.AddPin(buffer, ISO7816.OFFSET_CDATA, pinLength);
        		break;
        	default:
        		ISOException.throwIt((short) 0x6B00);
        		break;
        }
    }

    private void PutMacKey(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (buffer[ISO7816.OFFSET_LC] != DES2_LENGTH) {
	    	ISOException.throwIt((short) 0x6700);
        }
        switch (buffer[ISO7816.OFFSET_P2]) {
        	case 16:
        		DesMacKey.setKey(buffer, ISO7816.OFFSET_CDATA);
        		break;
        	default:
        		ISOException.throwIt((short) 0x6B00);
        		break;
        }
    }

    /**
     * Записать данные в виде последовательности DG (тег 2 байта, длина 1 байт)
     * 
     * 8000 - MAC ключ, 9010 + 8010 - группа и пин-блок, 0101 - PAN
     */
    private void apduStoreData(APDU apdu) {

        short incomingDataLength = unwrapIncomingData(apdu);
        byte [] buffer = apdu.getBuffer();
    	
        short currentLength;
        short currentTotalLength;
        short overallOffset = ISO7816.OFFSET_CDATA;
        short overallSize = incomingDataLength;

        while (overallSize > 0) {
        	currentLength = retrieveNextDG(buffer, overallOffset, overallSize);
            currentTotalLength = (short) (currentLength + 2 + 1);// Тег и длина DG
        	switch (Util.getShort(buffer, overallOffset)) {
        		case (short) 0x8000:
	    	    	{
		    	    	if (currentLength != DES2_LENGTH) {
		    	    		ISOException.throwIt((short) 0x6A80); // Неверный ключ
		    	    	}
		    	    	AppSecureChannel.decryptData(buffer, (short) (overallOffset + 2 + 1), currentLength);
		    	    	DesMacKey.setKey(buffer, (short) (overallOffset + 2 + 1));
		    		}
	    	        break;
        		case (short) 0x9010:
    	    	        {
		    	        	byte pinGroup;

		    	        	if (currentLength != 2) {
		    	    	    	ISOException.throwIt((short) 0x6A80); 
		    	        	}
		    	        	pinGroup = buffer[(short) (overallOffset + 2 + 1)];
		    	        	overallSize -= currentTotalLength;
		    	        	overallOffset += currentTotalLength;
		    		
				        	currentLength = retrieveNextDG(buffer, overallOffset, overallSize);           
				            currentTotalLength = (short) (currentLength + 2 + 1);// Тег и длина DG
		        			if (Util.getShort(buffer, overallOffset) != (short) 0x8010) {
		    		    		ISOException.throwIt((short) 0x6A80);
		    		    	}
		    		    	AppSecureChannel.decryptData(buffer, (short) (overallOffset + 2 + 1), currentLength);
		            	    short pinLength = parsePinBlock(buffer, (short) (overallOffset + 2 + 1));
		    	        	short j = (short) ((pinLength / 2) + (pinLength % 2));
		    	        	switch (pinGroup){
		    	        		case 1:
			    	        		PinsForInitializing.AddPin(pin, (short) 0, j);
		    	        			break;
		    	        		case 2:
			    	        		PinsForGenerating.AddPin(pin, (short) 0, j);
		    	        			break;
		    	        		default:
		    	    	    		ISOException.throwIt((short) 0x6A80);
		    	    	        	break;
		    	        	}
    	    	        }
        	    	break;
        		case (short) 0x0101:
    	        {
    	        	if (currentLength != 6) {
    	    	    	ISOException.throwIt((short) 0x6A80); 
					}
    	    		Util.arrayCopyNonAtomic(buffer, (short) (overallOffset + 2 + 1), PAN, (short) 0, currentLength);
    	        }
    	        break;
    	        default:
    	           ISOException.throwIt((short) 0x6A80);
    	           break;
        	}	    		
        	
        	overallSize -= currentTotalLength;
        	overallOffset += currentTotalLength;
        }
    }
    
    private short retrieveNextDG(byte[] buffer, short currentOffset, short currentSize) {
    	short currentLength;
	    
	    // Тег (2 байта) и длина (1 байт)
    	if (currentSize < 3) {
	    	ISOException.throwIt((short) 0x6A80); 
    	}

    	currentLength = buffer[(short) (currentOffset + 2)];
    	
    	currentLength &= 0xFF; 

    	if (currentSize < (short) (3 + currentLength)) {
	    	ISOException.throwIt((short) 0x6A80); 
    	}

    	return currentLength;
    }

    private short parsePinBlock(byte[] buffer, short dataOffset) {
    	byte bNibbleSize;
        byte pinBlockType;
        short i;
		
    	pinBlockType = (byte) ((buffer[dataOffset] >> 4) & 0x0F);
    	bNibbleSize = (byte) (buffer[dataOffset] & 0x0F); 
    	switch (pinBlockType) {
	        case 0:
	        {
	        	pin[0] = buffer[(short) (dataOffset + 1)]; 
	            for (i = 1; i < 7; i++)
	            {
	                pin[i] = (byte) ( buffer[(short) (dataOffset + 1 + i)] ^ PAN[(short) (i - 1)] );
	                VerifyPinNibble((byte) (i * 2), (byte) 0x0F, (byte) 0x0F, bNibbleSize);
	                VerifyPinNibble((byte) (i * 2+1), (byte) 0x0F, (byte) 0x0F, bNibbleSize);
	            }
	        }
	        break;
	    case 1:
	        {
            	if ((bNibbleSize < 4) || (bNibbleSize > 12)) {
	    	    	ISOException.throwIt((short) 0x6A80); 
            	}

            	for (i = 0; i < 7; i++)
	            {
	                pin[i] = buffer[(short) (dataOffset + 1 + i)];
	                VerifyPinNibble((byte) (i * 2), (byte) 0x00, (byte) 0x0F, bNibbleSize);
	                VerifyPinNibble((byte) (i * 2+1), (byte) 0x00, (byte) 0x0F, bNibbleSize);
	            }
	        }
            break;
	    case 2:
	        {
            	if ((bNibbleSize < 4) || (bNibbleSize > 12)) {
	    	    	ISOException.throwIt((short) 0x6A80); 
            	}

    	        for (i = 0; i < 7; i++)
	            {
	                pin[i] = buffer[(short) (dataOffset + 1 + i)];
	                VerifyPinNibble((byte) (i * 2), (byte) 0x0F, (byte) 0x0F, bNibbleSize);
	                VerifyPinNibble((byte) (i * 2+1), (byte) 0x0F, (byte) 0x0F, bNibbleSize);
	            }
	        }
            break;
	    case 3:
	        {
            	if ((bNibbleSize < 4) || (bNibbleSize > 12)) {
	    	    	ISOException.throwIt((short) 0x6A80); 
            	}

            	pin[0] = buffer[(short) (dataOffset + 1)]; 
	            for (i = 1; i < 7; i++)
	            {
	                pin[i] = (byte) ( buffer[(short) (dataOffset + 1 + i)] ^ PAN[(short) (i - 1)] );
	                VerifyPinNibble((byte) (i * 2), (byte) 0x0A, (byte) 0x0F, bNibbleSize);
	                VerifyPinNibble((byte) (i * 2+1), (byte) 0x0A, (byte) 0x0F, bNibbleSize);
	            }
	        }
            break;
	    default:
	    	ISOException.throwIt((short) 0x6A80); 
	    	break;
        }

        if ((bNibbleSize % 2) > 0)
        {
            pin[(short) (bNibbleSize / 2)] |= 0xF;
        }

        return bNibbleSize;
    }

    private void VerifyPinNibble(byte orderNumber, byte leftBound, byte rightBound, byte countNibbles)
    {
        byte nibble = 0;
        byte offset = 0;

        if ((orderNumber % 2) == 0)
        {
            offset = 4;
        }
        else
        {
            offset = 0;
        }
        nibble = (byte) (pin[(short) (orderNumber / 2)] >> offset);
        nibble &= 0x0F;

        if (countNibbles > orderNumber)
        {
            if (nibble > 0x09)
            {
    	    	ISOException.throwIt((short) 0x6A80);
            }
        }
        else
        {
            // Проверяем диапазон заполнителя в зависимости от формата пин-блока
        	if ((nibble < leftBound) || (nibble > rightBound)) {
    	    	ISOException.throwIt((short) 0x6A80);
        	}
        }
    }

    /**
     * Генерация асимметричного ключа
     * 
     * Precondition		Status == "Session Selected"
     * Parameters		P1 - 01 ключ сессии, 02 ключ POS; P2 - 00 данные, 01 завершение (для ключа POS)
     * Output			длины компонентов ключа
     * Secure transport	Нет (используем сессионный DES ключ)
     */
    private void apduGenerateRsaKey(APDU apdu) {
        
    	// Проверка предпусловий:
        // 1. initialized selection
		if (!PinsForGenerating.IsVerificationCompleted()) {
	    	ISOException.throwIt((short) 0x6982);
		}
		
        short dataSize = unwrapIncomingData(apdu);
        byte [] buffer = apdu.getBuffer();
        short outgoingDataLength = 0;

        // P1 указывает на тип ключа, которые необходимо получить
        switch (buffer[ISO7816.OFFSET_P1]) {
        case 1:
            outgoingDataLength = GenerateSessionRsaKey(apdu);
            break;
        case 2:
        	if (!SessionRsaPair.getPrivate().isInitialized()) {
	        	ISOException.throwIt((short) 0x6A82);
        	}
            // Зашифрованный ключ сессии может передаваться в несколько приемов
            outgoingDataLength = GeneratePosRsaKey(apdu, dataSize);
            break;
        default:
        	ISOException.throwIt((short) 0x6B00);
        	break;
        }
        
        wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, outgoingDataLength);
    }
    
    private short GenerateSessionRsaKey(APDU apdu)
    {
        // Подготовка для хранения данных
        byte[] buffer = apdu.getBuffer();
        byte offset = 0;
    	
        SessionRsaPair.genKeyPair();
        RSAPublicKey rsaPublicKey = (RSAPublicKey)SessionRsaPair.getPublic();
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)SessionRsaPair.getPrivate();
        
        Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaPublicKey.getModulus(rsaKeyBuffer, (short) 0));
        offset += 2; // Чтобы одно свойство отличалось от другого

        Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaPublicKey.getExponent(rsaKeyBuffer, (short) 0));
        offset += 2; // Чтобы одно свойство отличалось от другого

        Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaPrivateKey.getExponent(rsaKeyBuffer, (short) 0));
        offset += 2; // Чтобы одно свойство отличалось от другого

        return offset;
    }

    private short GeneratePosRsaKey(APDU apdu, short dataSize) {
        short offset = 0;
    	
        // Подготовка для хранения данных
        byte[] buffer = apdu.getBuffer();
        
        if (dataSize > 0) {
        	Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, SessionDesKeyBuffer, SessionDesKeyBufferCurrentOffset[0], dataSize);
        	SessionDesKeyBufferCurrentOffset[0] += dataSize;
        }
        
        switch (buffer[ISO7816.OFFSET_P2]) {
        case 0x00:
        	break;
        case 0x01:
        	{
            	RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)SessionRsaPair.getPrivate();

            	if (SessionDesKeyBufferCurrentOffset[0] != (short) (rsaPrivateKey.getSize() / BITS_IN_BYTE)) {
	    	    	ISOException.throwIt((short) 0x6700); 
            	}    	

                // Получить обратно исходную строку
            	short bytesReceived = 0;
                RsaCipherPkcs.init(rsaPrivateKey, Cipher.MODE_DECRYPT);
                try {
                    bytesReceived = RsaCipherPkcs.doFinal(SessionDesKeyBuffer, (short) 0, SessionDesKeyBufferCurrentOffset[0], workingBuffer, (short) 0);
                } catch (CryptoException e) {	    	    
                	ISOException.throwIt( (short) (0x6F00 +  e.getReason()) ); 
                }
                SessionDesKeyBufferCurrentOffset[0] = 0;
                
                if (bytesReceived != DES2_LENGTH) {
			    	ISOException.throwIt((short) 0x6984);
                }

                try {
                	SessionDesKey.setKey(workingBuffer, (short) 0);
                } catch (Exception ignored) {
			    	ISOException.throwIt((short) 0x6983);
                }
                
                // Генерируем ключ POS
                PosRsaPair.genKeyPair();
                RSAPublicKey rsaPublicKey = (RSAPublicKey)PosRsaPair.getPublic();

                // Первым сохраняется модуль ключа
                Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaPublicKey.getModulus(rsaKeyBuffer, (short) 0));
                offset += 2; // Чтобы одно свойство отличалось от другого

                // Второй - строка экспоненты
                Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaPublicKey.getExponent(rsaKeyBuffer, (short) 0));
                offset += 2; // Чтобы одно свойство отличалось от другого

                DesCipherECB.init(SessionDesKey, Cipher.MODE_ENCRYPT);
                RSAPrivateKey rsaPrivateKeyRead = (RSAPrivateKey)PosRsaPair.getPrivate();
                short rsaKeyLength = rsaPrivateKeyRead.getExponent(rsaKeyBuffer, (short) 0);

                // Третьим - строка экспоненты (приватная часть, зашифрованная ключом сессии)
                // Шифруется полная длина ключа: экспонента бывает короче и не кратна блоку DES
                try {
                	workingBufferLength[0] = DesCipherECB.doFinal(rsaKeyBuffer, (short) 0, RSA_LENGTH, workingBuffer, (short) 0);
                } catch (CryptoException e) {	    	    
                	ISOException.throwIt( (short) (0x6F00 +  e.getReason()) ); 
                } finally {
            	    rsaPrivateKeyRead.clearKey();	    	    
                }                

                Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), rsaKeyLength);
                offset += 2; // Чтобы одно свойство отличалось от другого
        	}
            break;
        default:
        	ISOException.throwIt((short) 0x6B00);
        	break;
        }
        	        
        return offset;
    }

    /**
     * Прочитать асимметричный ключ.
     * 
     * Precondition		Status == "Application Selected" and "Security Enabled" and "Application Properly Initialized"
     * Parameters		P1 - 01 ключ сессии, 02 ключ POS; P2 - 00 модуль, 01 экспонента, 02 зашифрованная приватная экспонента
     * Data				смещение (2 байта) и длина (2 байта)
     * Output			Запрошенная часть ключа
     */
    private void apduGetRsaKey(APDU apdu) {      

    	if (!PinsForGenerating.IsVerificationCompleted()) {
	    	ISOException.throwIt((short) 0x6982);
		}

    	short dataSize = unwrapIncomingData(apdu);
        byte [] buffer = apdu.getBuffer();

    	// Проверка предпусловий:
        // Ожидаем смещение и длину
	    if (dataSize != 4) {
    		ISOException.throwIt((short) 0x6700);
		} 

	    KeyPair keyPair = null;
	    switch (buffer[ISO7816.OFFSET_P1])
	    {
	    case 1:
	        keyPair = SessionRsaPair;
	        break;
	    case 2:
	        keyPair = PosRsaPair;
	        break;
	    default:
	    	ISOException.throwIt((short) 0x6B00);
	    	break;
	    }

	    byte [] keyData = null;
	    short keyDataLength = 0;

	    // Если мы хотим получить значение, то нам потребуется в любом
	    // случае получить открытый ключ
	    RSAPublicKey rsaPublicKey = (RSAPublicKey)keyPair.getPublic();

		// Теперь можно выбрать один из наборов данных
    	switch (buffer[ISO7816.OFFSET_P2])
        {
	    case 0x00:
	    	if (!rsaPublicKey.isInitialized()) {
	    		ISOException.throwIt((short) 0x6A82);
	    	}
	        keyDataLength = rsaPublicKey.getModulus(rsaKeyBuffer, (short) 0);
	        keyData = rsaKeyBuffer;
	        break;
	    case 0x01:
	    	if (!rsaPublicKey.isInitialized()) {
	    		ISOException.throwIt((short) 0x6A82);
	    	}
	        keyDataLength = rsaPublicKey.getExponent(rsaKeyBuffer, (short) 0);
	        keyData = rsaKeyBuffer;
	        break;
	    case 0x02:
	    	if (buffer[ISO7816.OFFSET_P1] != 0x02) {
		    	ISOException.throwIt((short) 0x6B00); 
	    	}
	        // Проверим, что зашифрованная экспонента есть
	    	if (workingBufferLength[0] == 0) {
	    		ISOException.throwIt((short) 0x6A82); 
	    	}
	    	keyDataLength = workingBufferLength[0];
	        keyData = workingBuffer;
	        break;
	    default:
	    	ISOException.throwIt((short) 0x6B00); 
	    	break;
        }

	    short bytesToReturn;
	    short startingOffset;
	    startingOffset = Util.getShort(buffer, (short) (ISO7816.OFFSET_CDATA));
	    bytesToReturn = Util.getShort(buffer, (short) (ISO7816.OFFSET_CDATA + 2));

	    if ((bytesToReturn > 255) || ((short) (startingOffset + bytesToReturn) > keyDataLength)) {
	    	ISOException.throwIt((short) 0x6A80);
	    }

        Util.arrayCopyNonAtomic(keyData, startingOffset, buffer, ISO7816.OFFSET_CDATA, bytesToReturn);
    	
	    // Отправка ответного сообщения
	    wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, bytesToReturn);

    }

    /**
     * Создание сертификатного запроса.
     * 
     * Precondition		Status == "Application Selected" and "Security Enabled"
     * Parameters		P2 - 00 данные, 01 завершение
     * Output			MAC и CPLC
     * Secure Storage	Сертификатный запрос не хранится
     */
    private void apduGenerateCertRequest(APDU apdu) {
    	// Проверка предпусловий:
        // 1. Убеждаемся, что ключ инициализирован
    	if (!DesMacKey.isInitialized()) {
    		ISOException.throwIt((short) 0x6A82); 
    	}    	
    	byte [] buffer = apdu.getBuffer();
    	
        short dataSize = unwrapIncomingData(apdu);

        if (dataSize > 0) {
	    	Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, workingBuffer, (short) (RSA_LENGTH + workingBufferLength[1]), dataSize);
	    	workingBufferLength[1] += dataSize;
    	}
                	
        switch (buffer[ISO7816.OFFSET_P2]) {
        case 0x00:
        	break;
        case 0x01:
        	{
			    // Получаем данные CPLC и добавляем их в начало данных запроса
		    	OPSystem.getCPLCData(apdu, ISO7816.OFFSET_CDATA, (short) 12, CPLC_LENGTH);	    	
			    Util.arrayCopyNonAtomic(workingBuffer, RSA_LENGTH, workingBuffer, (short) (RSA_LENGTH + CPLC_LENGTH), workingBufferLength[1]);
			    workingBufferLength[1] += CPLC_LENGTH;
			    Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, workingBuffer, RSA_LENGTH, CPLC_LENGTH);

		    	// Дополняем нулями до длины, кратной 8
			    byte newSize = (byte) (8 - (workingBufferLength[1] & 0x07));
			    newSize &= 7;
		        if (newSize != 0) {
		            Util.arrayFillNonAtomic(workingBuffer, (short) (RSA_LENGTH + workingBufferLength[1]), newSize, (byte) 0);
		            workingBufferLength[1] += newSize;
		        }

			    // Переносим CPLC за место для MAC
			    Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, buffer, (short) (ISO7816.OFFSET_CDATA + 8), CPLC_LENGTH);

		    	DesMac.init(DesMacKey, Signature.MODE_SIGN);
                try {
                    DesMac.sign(workingBuffer, RSA_LENGTH, workingBufferLength[1], buffer, ISO7816.OFFSET_CDATA);
                } catch (CryptoException e) {	    	    
                	ISOException.throwIt( (short) (0x6F00 +  e.getReason()) ); 
                }
                workingBufferLength[1] = 0;
			    		    	
			    wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, (short) (CPLC_LENGTH + 8));
        	}
        	break;
        default:
        	ISOException.throwIt((short) 0x6B00);
        	break;
        } 
    }
    
    /**
     * Установить внутренние переменные апплета в их начальное состояние.
     */
    private void ClearVars() {
        PosRsaPair.getPrivate().clearKey();
        PosRsaPair.getPublic().clearKey();
        SessionRsaPair.getPrivate().clearKey();
        SessionRsaPair.getPublic().clearKey();
        SessionDesKey.clearKey();
	    Util.arrayFillNonAtomic(pin, (short) 0, (short) pin.length, (byte) 0xFF);
    }
    
    private void CheckMediaInterface()
    {
        byte protocol = (byte) (APDU.getProtocol() & ~0x0F);
        if (protocol != 0x00 && (protocol != (byte) 0xA0) )
        {
	    	ISOException.throwIt((short) 0x6985);
        }
    }
    
    private void CheckAppState(byte appState, byte checkedState)
    {
        // Если приложение заблокировано, то выходим
        if ((appState & ~0x7F) != 0)
        {
	    	ISOException.throwIt((short) 0x6283);
        }

        if ((appState & checkedState) == 0) {
	    	ISOException.throwIt((short) 0x6500);
        }
    }
}
