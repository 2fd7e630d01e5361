package galtatra.etp.rkl.kis.applet;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class PinGroup
{
    static final byte PIN_UNKNOWN = (byte) 0xFF;
    static final byte PIN_SUCCESS = (byte) 0x00;
    static final byte PIN_FAILURE = (byte) 0x01;
    static final byte PIN_DUPLICATE = (byte) 0x02;
    static final byte PIN_BLOCKED = (byte) 0x0F;

    static final byte MIN_PIN_COUNTER = (byte)2;
    static final byte MAX_PIN_COUNTER = (byte)10;

    private byte savedPins = 0;
    private Pin[] pins;
    private boolean[] verifiedPins;

    static final byte MAX_WRONG_PIN_ATTEMPTS = 3;
    /*
   	 * Счётчик неверных попыток ввода PIN-кода
   	 * Устанавливается в 0 при каждом успешном вводе правильного PIN-кода
   	 * Если достигает 3 (MAX_WRONG_PIN_ATTEMPTS) - верификация возвращает PIN_BLOCKED
   	 */
    private byte wrongPinAttemptsCounter = 0;

    PinGroup()
    {
        pins = new Pin[MAX_PIN_COUNTER];
        // Flags clear on deselect, so each session must verify again; the PINs and the miss
        // counter persist.
        verifiedPins = JCSystem.makeTransientBooleanArray(
                MAX_PIN_COUNTER, JCSystem.CLEAR_ON_DESELECT
        );
    }

    boolean IsInitialized()
    {
        // At least two PINs are required.
        return savedPins >= MIN_PIN_COUNTER;
    }

    boolean IsVerificationCompleted()
    {
        for (byte i = 0; i < savedPins; i++)
            if (!verifiedPins[i])
                return false;

        return true;
    }

    void AddPin(byte[] pinBuffer, short pinOffset, short pinLength)
    {
        if (savedPins >= MAX_PIN_COUNTER)
            ISOException.throwIt((short) 0x6A84);

        // Refusing a PIN equal to a stored one keeps all PINs distinct, so VerifyPin matches at
        // most one.
        for (byte i = 0; i < savedPins; i++)
            if (pins[i].Verify(pinBuffer, pinOffset, pinLength))
                ISOException.throwIt((short) 0x6A80);

        // The stored PIN and savedPins are committed together, so an interrupted add never counts
        // an empty slot.
        JCSystem.beginTransaction();

        pins[savedPins] = new Pin(pinBuffer, pinOffset, pinLength);
        verifiedPins[savedPins] = true;	/* все PIN-коды в цепочке считаются верифицированными после
        								 * создания
        								 */
        savedPins++;

        JCSystem.commitTransaction();
    }

    byte VerifyPin(byte[] pinBuffer, short pinOffset, short pinLength)
    {
        if (!IsInitialized())
            ISOException.throwIt((short) 0x6A82);

        // Only a successful match resets the counter, and no match is reached from here, so after
        // three misses the group stays blocked.
        if (wrongPinAttemptsCounter >= MAX_WRONG_PIN_ATTEMPTS)
            return PIN_BLOCKED;

        // Попытка учитывается до сравнения, чтобы прерывание сеанса не обходило счётчик
        byte previousAttempts = wrongPinAttemptsCounter;
        wrongPinAttemptsCounter++;

        for (byte i = 0; i < savedPins; i++)
            // Ищем переданный код в группе PIN-кодов
            if (pins[i].Verify(pinBuffer, pinOffset, pinLength))
            {
                if (verifiedPins[i])
                {
                    // An already verified PIN yields PIN_DUPLICATE and undoes the attempt counted
                    // above, so repeating it costs nothing.
                    wrongPinAttemptsCounter = previousAttempts;
                    return PIN_DUPLICATE;
                }

                // При успешном вводе пинкода сбрасываем счётчик неудачных попыток ввода
                wrongPinAttemptsCounter = 0;

                // В текущем сеансе pin-код считается верифицированным
                verifiedPins[i] = true;

                return PIN_SUCCESS;
            }
        // Если сюда дошло значит переданный PIN-код не соответствует ни одному из сохранённых
        // в данной группе и не является дубликатом
        if (wrongPinAttemptsCounter >= MAX_WRONG_PIN_ATTEMPTS)
            return PIN_BLOCKED;
        else
            return PIN_FAILURE;
    }

    private final class Pin
    {
        private byte[] pin;

        Pin(byte[] pinBuffer, short pinOffset, short pinLength)
        {
            pin = new byte[pinLength];
            Util.arrayCopy(pinBuffer, pinOffset, pin, (short) 0, pinLength);
        }

        boolean Verify(byte[] pinBuffer, short pinOffset, short pinLength)
        {
            // Length is checked first, so a prefix or longer input never matches.
            return pin.length == pinLength && Util.arrayCompare(pinBuffer, pinOffset, pin, (short) 0, pinLength) == 0;
        }
    }
}
