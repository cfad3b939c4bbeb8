/*
 * Makes a secret number of digitCount distinct digits with no leading zero, and scores a guess
 * against it. A counts the right digits in the right place and B the right digits elsewhere.
 */
package com.elmetia.kab.game;

import java.util.Random;

public class Number {
	private int randomNumber=0;
	private int[] numArray;
	int digitCount;

	Number(int digitCount) {
		this.digitCount = digitCount;
	}

	void generateRandomNumber() {
		numArray = new int[digitCount];
		numArray[0] = new Random().nextInt(9) + 1;
		for (int i = 1; i < digitCount; i++) {
			numArray[i] = new Random().nextInt(10);
			for (int j = 0; j < i; j++) {
				if (numArray[i] == numArray[j]) {
					// A repeated digit sends i back one step so that position is drawn again; with
					// digitCount above 10 this can never finish.
					i--;
				}
			}
		}
		for (int i = 0; i < digitCount; i++) {
			randomNumber = randomNumber * 10 + numArray[i];
		}
	}

	/**
	 * generateRandomNumber must run first so numArray exists. For example, secret 1234 against
	 * guess 1,3,2,5 gives A = 1 and B = 2.
	 */
	int[] compareNumbers(int[] guessedNum) {
		int resultArray[] = new int[2]; 
		/* Initial value of A resultArray is 0
		 * [0] for A and [1] for B
		 * */
		for(int i=0; i<digitCount; i++){
			for(int j=0; j<digitCount; j++){
				if(guessedNum[i] == numArray[j]){
					if(i == j){
						resultArray[0]++;
					}
					else{
						resultArray[1]++;
					}
				}
			}
		}
		return resultArray;
	}
}
