¿Activar sonido?
|¿Estás seguro?
|No
|Sí
|Elegir
|OK
|Atrás
|Salir
|Menú
|Pausa
|Continuar
|Nueva partida
|Opciones
|Ayuda
|Cerrar
|Sonido: sí
|Sonido: no
|Acerca de
|Cargando...
|Recepción
|Diagnóstico
|Tratamiento
|Quirófano
|Habitaciones
|Pasillo
|Equipo
|-
|Estado
|Siguiente
|-
|-
|Comprar
|-
|-
|Quirófano
|Hospital
|Elegir sala
|Fondos
|Detalles
|Vender
|Sala de diagnóstico
|Sala de tratamiento
|Conserje
|-
|-
|Hidroterapia
|Personal
|Contratar
|Servicios
|Enfermería
|Médicos
|Otros
|Manitas
|Enfermera
|Auxiliar
|Enfermera jefe
|Técnico
|Adam
Ben
Carl
Dan
Eric
Frank
Gary
Hugo
Ian
Jack
Karl
Leo
Max
Neil
Oscar
Paul
Ray
Sam
Tom
Victor
Will
Alan
Bruno
Chris
David
Ed
Felix
George
Harry
Ivan
Jon
Kevin
Luke
Mark
Nick
Owen
Peter
Rob
Simon
Theo
Walter
Amy
Beth
Clara
Dora
Emma
Fay
Grace
Helen
Iris
Jane
Kate
Laura
Mia
Nina
Olga
Pam
Rose
Sara
Tina
Uma
Vera
Wendy
Alice
Bella
Cathy
Diana
Eva
Flora
Gina
Holly
Ida
Julia
Lily
Maria
Nora
Sophie
Adams
Baker
Brown
Carter
Clark
Cole
Cooper
Davis
Dean
Evans
Fisher
Ford
Fox
Grant
Gray
Green
Hall
Hart
Hill
Hunt
Jones
Kane
Kent
King
Lane
Lee
Long
Mann
Marsh
Mason
Miller
Moore
Morgan
Nash
Nelson
Olsen
Owen
Page
Parker
Potts
Price
Quinn
Reed
Rice
Ross
Rossi
Ryan
Scott
Shaw
Smith
Stone
Swift
Taylor
Todd
Turner
Vance
Wade
Walker
Ward
Watts
West
White
Wood
Young
Bauer
Blanc
Costa
Dubois
Ferro
Garcia
Hoffer
Klein
Lopez
Marin
Meyer
Moreau
Neri
Novak
Perez
Ricci
Santos
Silva
Vidal
Weber
|Andando
|Trabajando
|Descansando
|-
|Sala vacía
|-
|-
|-
|-
|-
|Habilidades
|-
|Info
|-
|Libre
|-
|Saliendo
|-
|Médico
|Consulta
|¿Sobrescribir la
partida guardada?
|Guardar
|Reanudar
|Salir
|¡Equipo averiado!
Envía un técnico
a repararlo en:
|¡Equipo perdido!
Se averió y se
retiró de:
|Día
|Gripe
Resfriado
Brazo roto
Pierna rota
Dolor de garganta
Dolor de muelas
Dolor de oído
Mala vista
Alergia
Intoxicación
Dolor de espalda
Esguince
Migraña
Varicela
Sarampión
Fiebre del heno
Quemaduras
Insomnio
Estrés
Hipo
Quemadura solar
Ataque de estornudos
Fiebre de la risa
Sarpullido pixel
Nariz luminosa
Ojos cuadrados
Cabeza hinchada
Voz de robot
Piernas de goma
Invisibilidad
Retraso crónico
Retrovirus
|-
|-
|Terapia láser
|-
|-
|-
|-
|Jardín
|Fuera
|-
|Sala de yesos
|Examen
|Rayos X
|-
|Obras
|-
|Ingresos de hoy
|Gastos de hoy
|Especialista
|-
|¿Jugar el tutorial?
|Rendimiento
|Radioterapia
|-
|Diálisis
|-
|Fisioterapia
|Informes
|-
|-
|-
|Mirar
Construir
Cancelar
|-
|-
|Ecografía
|Escáner
|Nanocirugía
|Farmacia
|Lab. de sangre
|Perfil
|Carácter
|Oftalmología
|Cardiología
|Psiquiatría
|con
a
y
o
han
|ene
feb
mar
abr
may
jun
jul
ago
sep
oct
nov
dic
|Vigilante
|-
|-
|-
|-
|¡He esperado mucho!
Firmado
|Formación
|Nivel 
|Nivel 1
|Nivel 2
|Nivel 3
|Nivel 4
|Noticia en el diario sobre
Reportaje de TV sobre
Programa de radio sobre
Artículo de revista sobre
|Informe de inspectores sobre
Un famoso habla de
Corren rumores sobre
Un blog habla de
|nuestro hospital.
las esperas.
la comida.
la limpieza.
los médicos.
los precios.
|Noticias del hospital
|horas
|-
|Niveles
|Velocidad
Lenta
Normal
Rápida
|Nuevas enfermedades
|Otorrino
|-
|Lab. ADN
|Terapia génica
|Crio-cámara
|-
|Despedir
|Honorarios
|Sueldos
|Reparaciones
|Emparejar
|Enfermedades
|Construir
|Nivel 1
|Nivel 2
|Nivel 3
|Nivel 4
|Página
|Caso
|Ingresos totales
|Gastos totales
|Sanitarios
|Precio
|Lista de personal
|Puntos
|Finanzas
|Objeto
|En uso
|Averiado
|Controles
|Noticias:
|ha dejado
el hospital.
|se ha jubilado.
|ha sido despedido.
|-
|Estado
|-
|Premios
|Más juegos
|Anterior
|Básico 
Estándar 
Avanzado 
Súper 
|Consulta
|Examen
|Quirófano
|Planta
|Clínica de oídos
|Recepción
|Neurología
|Mostrador
|Banco de espera
|Habitaciones
|Antipolen
|Aislamiento
|Oftalmología
|Alergología
|Rayos X
|Lavado gástrico
|Fisioterapia
|Terapia láser
|Antihipo
|Sala de yesos
|Clínica nasal
|Ecografía
|Escáner
|Lab. antivirus
|Farmacia
|Dermatología
|Boca y garganta
|Reductor cabezas
|Endurece-piernas
|Rayo visibilidad
|Máquina bebidas
|Sofá
|